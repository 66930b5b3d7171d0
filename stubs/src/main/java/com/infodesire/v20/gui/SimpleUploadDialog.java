// Stand-in for the host framework's SimpleUploadDialog: a view (shown at once) where the user uploads
// files into a target folder; OK and Cancel reach the listener, which reads getFiles(). OK with fewer files
// than the minimum shows the host's message and the dialog stays, without telling the listener.
package com.infodesire.v20.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;

public class SimpleUploadDialog extends View {

  private final String extension;
  private final int minFiles;
  private final int maxFiles;
  private final File targetDir;
  private final List<File> files = new ArrayList<File>();

  public SimpleUploadDialog( Application application, String caption, String message, String extension,
      int maxFiles, File targetDir, ExtendedActionListener listener ) {
    this( application, caption, message, extension, 1, maxFiles, targetDir, listener, null );
  }

  public SimpleUploadDialog( Application application, String caption, String message, String extension,
      int minFiles, int maxFiles, File targetDir, ExtendedActionListener listener, String okCaption ) {
    super( application );
    this.extension = extension;
    this.minFiles = minFiles;
    this.maxFiles = maxFiles;
    this.targetDir = targetDir;
    setCaption( caption );
    setActionListener( listener );
    ViewComponent text = createViewComponent( ViewComponent.LABEL, "Message", 0, 0, 2, 1 );
    text.setCaption( message );
    install( text );
    ViewComponent ok = createViewComponent( ViewComponent.BUTTON, "OK", 0, 1, 1, 1 );
    ok.setCaption( okCaption != null ? okCaption : "OK" );
    ok.setOnAction( ACTION_PREFIX + "OK" );
    install( ok );
    ViewComponent cancel = createViewComponent( ViewComponent.BUTTON, "Cancel", 1, 1, 1, 1 );
    cancel.setCaption( "Cancel" );
    cancel.setOnAction( ACTION_PREFIX + "Cancel" );
    install( cancel );
    application.showView( this );
  }

  /** Uploads a file: copies it into the target folder. */
  public void upload( File file ) throws IOException {
    File target = new File( targetDir, file.getName() );
    Files.copy( file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
    files.add( target );
  }

  public void performAction( String action ) throws Exception {
    if( ( ACTION_PREFIX + "OK" ).equals( action ) && files.size() < minFiles ) {
      showMessage( "Please upload at least " + minFiles + " file(s)" );
      return;
    }
    super.performAction( action );
  }

  public File[] getFiles() {
    return files.toArray( new File[files.size()] );
  }

  public File getTargetDir() {
    return targetDir;
  }

  public String getExtension() {
    return extension;
  }

  public int getMinFiles() {
    return minFiles;
  }

  public int getMaxFiles() {
    return maxFiles;
  }
}
