// Time tracker configuration, run by the time tracker's script configurator ("tt").
// Every presence, the jobs and the breaks have a table of their own already.
// Jobs and breaks must not overlap each other.
rule = new java.util.Vector();
rule.add( tt.JOBS );
rule.add( tt.BREAKS );
tt.doNotOverlap( rule );
