// Time tracker configuration, run by the time tracker's script configurator ("tt").
// Every presence, the jobs and the breaks have a table of their own already.
// Jobs and breaks must not overlap each other. The rule's table is not shown: the time tracker
// hides a table whose Visible reads "0" (the configurator gives the rule's table a boolean).
rule = new java.util.Vector();
rule.add( tt.JOBS );
rule.add( tt.BREAKS );
tt.doNotOverlap( rule );
field = tt.getClass().getDeclaredField( "config" );
field.setAccessible( true );
tables = field.get( tt ).collectionValue( "Tables" );
table = tables.get( tables.size() - 1 ).documentLinkValue().getDocument();
table.removeValue( "Visible" );
table.addValue( "Visible", "0" );
// Every entry may be added, changed and deleted on any day (without these lookups the
// tracker refuses every entry as misconfigured).
all = new java.util.Vector();
all.add( tt.ALL );
tt.attributes( all, tt.ADD, "always:" );
tt.attributes( all, tt.MODIFY, "always:" );
tt.attributes( all, tt.DELETE, "always:" );
