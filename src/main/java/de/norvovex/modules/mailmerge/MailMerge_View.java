/*
 * Builds a dialog that lists the MailMergeConfig documents from the Settings datastore in a
 * combobox, with a CreateSource button and, when the MailMergeDesigner action is enabled, an
 * EditConfig button. The constructor loads the config names, registers them under the collection
 * name MailMergeConfigs and preselects the alphabetically first one. actionPerformed reads the
 * selected name from the view document. CreateSource passes the matching config, or null, to the
 * MailMerge callback and closes the dialog. EditConfig opens that config, or a new one, in the
 * application.
 */
package de.norvovex.modules.mailmerge;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.RegisteredSet;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Acts as its own action listener; the combobox selection is held in the view document's
 * MailMergeConfig value.
 */
public class MailMerge_View extends BasicView implements ExtendedActionListener {
	
	// mail merge configs
	private RegisteredSet collections;
    /**
     * Maps each config Name to its document; as a TreeMap it iterates names in ascending string
     * order.
     */
    private TreeMap mailMergeConfigs;
	protected MailMerge mailMerge;
	
	public MailMerge_View ( Document callingDocument, MailMerge mailMerge ) {
		super(callingDocument.getApplication());
		
		this.mailMerge = mailMerge;
		
		setActionListener(this);

		// Grid row counter: the title uses row 0, row 1 stays empty, the column labels use row 2
		// and the controls use row 3.
		int row = 0;
		
		getDocument(true);

		setProperty("ComponentSpacing" , new Value(2)); // Compressed view

		// System properties
		Color shaded1 = application.getSystemProperty("Shaded1").colorValue();
		Color shaded2 = application.getSystemProperty("Shaded2").colorValue();
		// Decides whether the third column, with the designer label and the EditConfig button, is
		// created at all.
		boolean showDesigner = application.getActionManager().getAction("MailMergeDesigner").getEnabled();

		setProperty("Caption",new Value(application.getCaption("MailMerge", "MailMerge")));

		// Title of dialog
		ViewComponent c = createViewComponent((byte) 1, "Label_Title", 0, row, 5, 1);
		// Auto translation is switched off for the title because its caption is already built from
		// a translated text plus the calling document's display name.
		c.setCaption(application.getCaption("MailMerge", "MailMerge for") + ": " + callingDocument.getDisplayName());
		c.setFontSize(2);
		c.setBackgroundColor(shaded2);
		c.setAutoTranslate(false);
		row+=2;

		// MailMerge configuration selection ============================================================
		
		// Label "MailMerge"
		c = createViewComponent((byte) 1, "Label_Report", 0, row, 1, 1);
		c.setCaption(application.getCaption("MailMerge", "MailMerge"));
		c.setBackgroundColor(shaded1);
		c.setAutoTranslate(true);
		
		// Label "CreateSource"
		c = createViewComponent((byte) 1, "Label_MakeReport", 1, row, 1, 1);
		c.setCaption(application.getCaption("MailMerge", "CreateSource"));
		c.setBackgroundColor(shaded1);
		c.setAutoTranslate(true);

		if (showDesigner) {
			
			// Label "MailMergeDesigner"
			c = createViewComponent((byte) 1, "Label_ReportDesigner", 2, row, 1, 1);
			c.setCaption(application.getCaption("MailMerge", "MailMergeDesigner"));
			c.setBackgroundColor(shaded1);
			c.setAutoTranslate(true);
		}

		row++;
		
		// Combobox with the MailMerges configurations
		collections=new RegisteredSet(){
			public void unregister(Object object){
				application.getCollectionManager().remove((String)object);
			}
		};
		
		// Must run after collections is created, because reloadMailMergeConfigs adds the
		// collection name to it.
		String firstConfigName = reloadMailMergeConfigs();

		// Translated "Default" caption, used as the combobox value when no config exists.
		String collection = application.getCaption("MailMerge", "Default");

		String name = "MailMergeConfigs";
		c = createViewComponent((byte) 3, "MailMergeConfig", 0, row, 1, 1);
		// Binds the combobox to the collection that reloadMailMergeConfigs registers under this
		// same name.
		c.setCollection(name);
		
		try {
		
			// Any exception from adding the value is swallowed so the dialog still opens.
			this.document.addValue("MailMergeConfig", new Value(collection), false);
		
		} catch (Exception ex) {
		
			// ignored
		}
		
		// With at least one config the first sorted name replaces the default caption; otherwise
		// the "Default" value stays selected.
		if (firstConfigName !=null ) {
			
			this.document.setValue("MailMergeConfig", firstConfigName);
		}
		
		// button create source
		c = createViewComponent((byte) 2, "CreateSource", 1, row, 1, 1);
		c.setOnAction("actionEvent:CreateSource");
		
		c.setImage("perform.gif");
		
		// button edit config
		if (showDesigner) {
			c = createViewComponent((byte) 2, "EditConfig", 2, row, 1, 1);
			c.setOnAction("actionEvent:EditConfig");
			c.setImage("properties.gif");
		}

		// Stores this view in application data under "MailMergeConfigView" so it can be fetched by
		// that key.
		application.putData("MailMergeConfigView",this);
	}

	public void actionPerformed (ActionEvent e) throws Exception {

		// Matched by prefix of the command set with setOnAction in the constructor.
		if(e.getActionCommand().startsWith("CreateSource")) {
			
			// Mail Merge-Config-Number
			String configName = null;
			
			if (!document.getValue("MailMergeConfig").isNull()) {
				
				configName = document.stringValue("MailMergeConfig");
			}
		    
			Document configDocument = null;
			
			if (configName != null) {
	            
		    	// Standard-MailMerge-Config?
				try {
				
					// Looks up the config in the Settings datastore by name; if the "Default"
					// caption is still selected and no config carries that name, the lookup fails
					// and configDocument stays null.
					configDocument = application.getDocument(new DocumentLink(".", "Settings", "MailMergeConfig", new Value(configName)));
					configDocument.checkStructure(true, false);
				
				} catch(DataNotFoundException ex) {
					
					// no problem...
				}
			}

			// Receives null when nothing is selected or no config with that name exists.
			this.mailMerge.saveLetterData(configDocument);
		
			exit();
		
		} else if(e.getActionCommand().startsWith("EditConfig")) {

			// Mail Merge-Config-Number
			String configName = null;
			if (!document.getValue("MailMergeConfig").isNull()) {
				
				configName = document.stringValue("MailMergeConfig");
			}
		    
			Document configDocument = null;
			
			// Standard-Mail Merge-Config?
			try {
			
				if (configName != null) {
					
					configDocument = application.getDocument(new DocumentLink(".", "Settings", "MailMergeConfig", new Value(configName)));
				}
			
			} catch(DataNotFoundException ex) {
				
				// no problem, if the config document does not exist...
			}
				
			// edit an existing or create a new config...
			if (configDocument == null) {
		    
				// When no config was found or none was selected, a new MailMergeConfig document is
				// created in Settings, so the designer always opens a document.
				configDocument = application.createDocument("Settings", "MailMergeConfig");
			}
			
			application.show(configDocument);
		}
	}
	
    // Loads all mail merge configs, sorted by name
	private void loadMailMergeConfigs() {
		
		// A fresh map on each call, so configs removed since the last load no longer appear.
		mailMergeConfigs=new TreeMap();
		
		Sorting s = new Sorting(application);
		s.sort("Name",true);

		Query query = new Query();
		query.setType("MailMergeConfig");
		query.setSorting(s);
		CollectionDocument result = (CollectionDocument)application.getDatastore("Settings").query(query);
		int i=0;
		Document mailMergeConfigDoc;
		String name;
		// Configs sharing a Name overwrite each other in the map, so each name appears once and
		// keeps the document read last.
		for(i=0;i<result.getDocumentCount();i++){
			mailMergeConfigDoc=result.getDocument(i);

			name=mailMergeConfigDoc.stringValue("Name");
			mailMergeConfigs.put(name,mailMergeConfigDoc);
		}
	}
    
	/**
	 * Fills the combobox with all MailMerge configurations
	 * @return The name of the first config
	 */
	public String reloadMailMergeConfigs() {
		
		loadMailMergeConfigs();

		String firstConfig=null;
		Collection c=new Collection(application);
		String name="MailMergeConfigs";
		// Registering under the same name again replaces the collection the combobox shows.
		application.getCollectionManager().put(name,c);
		collections.add(name);
		Iterator iterator=mailMergeConfigs.keySet().iterator();
		String mailMergeConfig;
		Document mailMergeConfigDoc;
		while(iterator.hasNext()) {
			
			mailMergeConfig=(String)iterator.next();

			mailMergeConfigDoc=(Document)mailMergeConfigs.get(mailMergeConfig);
			c.add(new Value(mailMergeConfig));
			
			// The first key in TreeMap order is kept, e.g. "Invoice" and "Birthday" give
			// "Birthday".
			if(firstConfig==null) {
				
				firstConfig=mailMergeConfigDoc.stringValue("Name");
			}
		}
		
		// Null when the Settings datastore holds no MailMergeConfig documents.
		return firstConfig;
	}
}
