package com.calterex.internal.mesh.client.http;

import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Single point for all log output. Messages go to the Android log and to a log file on the
 * external storage. The <link>logLevel</link> member controls at run time how much logging is
 * output.
 */
public class CsrMeshLogger {
  /**
   * The <link>log</link> method only documents messages whose log level is less than or equal to
   * the logging level. Messages with a higher log level are ignored. The minimum logging level is 0
   * for errors (reduces log output) and the maximum is 4 for verbose (increases log output).
   */
  public static int logLevel = 4;

  /**
   * The only java.util.Logger instance which captures all log output
   */
  private static Logger logger = java.util.logging.Logger.getLogger( "CSRMeshLogger" );

  /**
   * Line separator
   */
  private static final String LINE_SEPARATOR = System.getProperty( "line.separator" );

  // Configure the java logger
  static {
    FileHandler fh;
    // Appends to CsrMeshDataLog.log in the external storage root, rotating over 10 files of up to
    // 10,000,000 bytes each. If this throws an IOException, no file handler is added, and messages
    // then go only to the Android log.
    try
    {

      // This block configure the logger with handler and formatter
      fh = new FileHandler( Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/CsrMeshDataLog.log", 10000000, 10, true );

      Formatter formatter = new Formatter()
      {

        @Override
        public String format( LogRecord record )
        {
          StringBuilder msg = new StringBuilder();

          // Line layout is date, source class, level, source method and message. The log method
          // passes the fixed package name as the class and the tag as the method.
          msg.append( new Date( record.getMillis() ) );
          msg.append( "   " );
          msg.append( record.getSourceClassName() );
          msg.append( " " );
          msg.append( record.getLevel().getLocalizedName() );
          msg.append( "/" );
          msg.append( record.getSourceMethodName() );
          msg.append( ": " );
          msg.append( this.formatMessage( record ) );
          msg.append( LINE_SEPARATOR );
          // The stack trace follows the line. A failure while writing it goes only to the Android
          // log.
          if ( record.getThrown() != null )
          {
            try
            {
              StringWriter sw = new StringWriter();
              PrintWriter pw = new PrintWriter( sw );
              record.getThrown().printStackTrace( pw );
              pw.close();
              msg.append( sw.toString() );
            }
            catch ( Exception ex )
            {
              Log.e( "CsrMeshLog", "Exception in printStackTrace" + ex );
            }
          }
          return msg.toString();
        }

      };

      fh.setFormatter( formatter );

      logger.addHandler( fh );
      // Records go only to the file handler, not to parent handlers. Level.ALL passes everything,
      // so filtering is left to logLevel.
      logger.setUseParentHandlers( false ); // true to write to console
      logger.setLevel( Level.ALL );
    }
    catch ( IOException e )
    {
      Log.e( "CsrMeshLog", "Failed to initialise CPSLog: " + e );
    }
  }

  /**
   * Prefix the given message with thread detail information.
   */
  private static String prefixWithThreadInfo( String message )
  {
    // Produces text like <main:1>message, and the 64 spare chars cover the thread prefix. A null
    // message throws here.
    StringBuffer buffer = new StringBuffer( message.length() + 64 );
    buffer.append( "<" ).append( ( Thread.currentThread().getName() + ":" + Thread.currentThread()
                                                                                   .getId() ) )
          .append( ">" ).append( message );
    return buffer.toString();
  }

  /**
   * Log message to debug log.
   */
  public static void debug( String tag, String message )
  {
    CsrMeshLogger.log( 3, tag, message, null );
  }

  /**
   * Log message to error log.
   */
  public static void error( String tag, String message )
  {
    CsrMeshLogger.log( 0, tag, message, null );
  }

  /**
   * method used to log messages.
   * 
   * @param logLevel
   *            The level of the message: 0 error, 1 warning, 2 info, 3 debug, 4 verbose.
   * @param tag
   *            The tag is usually used as a logical key to classify messages. convention of
   *            labelling with the classname that logs the message.
   * @param msg
   *            The message to log
   * @param throwable
   *            The throwable, if any.
   */
  static public void log( final int logLevel, final String tag, String msg,
                          final Throwable throwable )
  {
    // The parameter shadows the field, hence the qualified name. Values below 0 pass this test but
    // fall to the default case and are dropped.
    if ( logLevel <= CsrMeshLogger.logLevel )
    {
      String text = CsrMeshLogger.prefixWithThreadInfo( msg );

      // Levels map to error SEVERE, warning WARNING, info INFO, debug FINE and verbose FINEST.
      switch ( logLevel )
      {
        case 0: // error
          Log.e( tag, text, throwable );
          CsrMeshLogger.logger.logp( Level.SEVERE, "com.calterex.internal.mesh.client", tag, text,
                                     throwable );
          break;
        case 1: // warning
          Log.w( tag, text, throwable );
          CsrMeshLogger.logger.logp( Level.WARNING, "com.calterex.internal.mesh.client", tag, text,
                                     throwable );
          break;
        case 2: // info
          Log.i( tag, text, throwable );
          CsrMeshLogger.logger.logp( Level.INFO, "com.calterex.internal.mesh.client", tag, text,
                                     throwable );
          break;
        case 3: // debug
          Log.d( tag, text, throwable );
          CsrMeshLogger.logger.logp( Level.FINE, "com.calterex.internal.mesh.client", tag, text,
                                     throwable );
          break;
        case 4: // verbose
          Log.v( tag, text, throwable );
          CsrMeshLogger.logger.logp( Level.FINEST, "com.calterex.internal.mesh.client", tag, text,
                                     throwable );
          break;
        default:
          break;
      }
    }
  }

  /**
   * Log message to verbose log.
   */
  public static void verbose( String tag, String message )
  {
    CsrMeshLogger.log( 4, tag, message, null );
  }

}
