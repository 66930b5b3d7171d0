/*
 * Holds an entity's type and id as an immutable value and converts it to and from text. Text
 * written by format is read back by parseMultiple, which resolves the type name through forName by
 * reflection on the public fields of EntityType. equals and hashCode let addresses serve as map
 * keys.
 */
package de.norvovex.pmkernel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Type and id of an entity. Two addresses are equal when type and id are. format() writes
 * TYPE[id], with '\' and ']' in the id escaped by '\'; parseMultiple reads any number of such
 * addresses written one after the other.
 */
public class EntityAddress {

	private final EntityType entityType;
	private final String id;

	/**
	 * Reads type and id once, so a later setId on the entity does not change this address.
	 */
	public EntityAddress(Entity entity) {
		this(entity.getEntityType(), entity.getId());
	}

	public EntityAddress(EntityType entityType, String id) {
		this.entityType = entityType;
		this.id = id;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public String getId() {
		return id;
	}

	public String format() {
		StringBuffer result = new StringBuffer();
		result.append(entityType.getName()).append('[');
		// A null id is written as empty brackets and parses back as the empty string, not null.
		String text = id == null ? "" : id;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == ']') {
				result.append('\\');
			}
			result.append(c);
		}
		return result.append(']').toString();
	}

	/**
	 * Addresses follow each other with no separator. For JOB[1]PROJECT[a\]b] the result is JOB/1
	 * and PROJECT/a]b, while a comma or space would become part of the next type name and fail.
	 * Empty text gives an empty array.
	 */
	public static EntityAddress[] parseMultiple(String text) throws ParseException {
		List<EntityAddress> result = new ArrayList<EntityAddress>();
		int pos = 0;
		while (pos < text.length()) {
			int open = text.indexOf('[', pos);
			if (open < 0) {
				throw new ParseException("Missing '[' in entity address: '" + text + "'", pos);
			}
			EntityType type = forName(text.substring(pos, open), text, pos);
			StringBuffer id = new StringBuffer();
			int i = open + 1;
			for (; i < text.length() && text.charAt(i) != ']'; i++) {
				char c = text.charAt(i);
				// A backslash makes the next character literal. A trailing backslash is kept, and
				// the missing ']' is then reported.
				if (c == '\\' && i + 1 < text.length()) {
					c = text.charAt(++i);
				}
				id.append(c);
			}
			if (i >= text.length()) {
				throw new ParseException("Missing ']' in entity address: '" + text + "'", i);
			}
			result.add(new EntityAddress(type, id.toString()));
			pos = i + 1;
		}
		return result.toArray(new EntityAddress[result.size()]);
	}

	/**
	 * The name must equal a public field of EntityType exactly, with no trimming, and the
	 * instanceof check guards the cast.
	 */
	private static EntityType forName(String name, String text, int pos) throws ParseException {
		try {
			Object value = EntityType.class.getField(name).get(null);
			if (value instanceof EntityType) {
				return (EntityType) value;
			}
		} catch (NoSuchFieldException ex) {
			// handled below
		} catch (IllegalAccessException ex) {
			// handled below
		}
		throw new ParseException("Unknown entity type '" + name + "' in: '" + text + "'", pos);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof EntityAddress)) {
			return false;
		}
		EntityAddress other = (EntityAddress) obj;
		// Types are compared by identity, which works because EntityType's constructor is private
		// and only its constants exist.
		return entityType == other.entityType
			&& (id == null ? other.id == null : id.equals(other.id));
	}

	public int hashCode() {
		return entityType.hashCode() * 31 + (id == null ? 0 : id.hashCode());
	}

	public String toString() {
		return format();
	}

}
