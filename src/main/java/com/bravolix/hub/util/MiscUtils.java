/*
 * Collects static helpers: rounding and time, duration and timecode formatting, file and asset
 * reading, file copying and moving with Media Scanner notification, UTF-8 byte truncation, hex
 * parsing and printing, sound playback on the alarm stream, text measuring and cookie clearing.
 * Most methods stand alone. formatDuration builds on round, formatSeconds on formatHms,
 * ordinalHtml on ordinalSuffix and trailingDigits on lastNonDigitIndex. moveFile and
 * moveToDirectory call copyFile and then scanMediaFile, and writeText calls openPrintStream and
 * then scanMediaFile. Many methods catch exceptions and report failure as null, false or an empty
 * result instead of throwing.
 */
package com.bravolix.hub.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bravolix.hub.app.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MiscUtils
{
    /**
     * Rounds to a number of digits after  decimal separator.
     * @param value typically timing time on float or double value
     * @param digits  Number of digits after decimal separator
     * @return result
     */
    public static double round(
        final double  value,
        final byte    digits )
    {
        // Fixed multipliers cover 0 to 5 digits. Every branch scales the value, adds 0.5 and
        // truncates through a long cast, which rounds half up for non-negative values. Example:
        // round(1.26, 1) gives 12.6 + 0.5 = 13.1, which is cast to 13 and divided to 1.3.
        switch ( digits )
        {
            case 0: return (double)( (long)( value + 0.5d ) );

            case 1: return (double)( (long)( value * 10d + 0.5d ) ) / 10d;
            case 2: return (double)( (long)( value * 100d + 0.5d ) ) / 100d;
            case 3: return (double)( (long)( value * 1000d + 0.5d ) ) / 1000d;
            case 4: return (double)( (long)( value * 10000d + 0.5d ) ) / 10000d;
            case 5: return (double)( (long)( value * 100000d + 0.5d ) ) / 100000d;
        }

        // Only digits above 5 or negative digits reach this point; a negative count falls through
        // to the whole-number rounding at the end.
        double d = 1;

        if ( digits > 0 )
        {
            for ( int i = 0; i < digits; i++ )
                d *= 10d;
            return (double)( (long)( value * d + 0.5d ) ) / d;
        }

        return (double)( (long)( value + 0.5d ) );
    }

    /** Counts the weeks from the earlier to the later date; both calendars are cleared to midnight.
     * @param startDate  Start date
     * @param endDate  End date
     * @return Number of weeks */
    public static int daysBetween(
        final GregorianCalendar startDate,
        final GregorianCalendar endDate )
    {
        // The loop counts whole or partial weeks, not days. After both calendars are moved to
        // midnight, it steps a copy of the start forward one week at a time while that copy is
        // before the end. Example: a Monday to the following week's Wednesday gives 2, and equal
        // dates give 0.
        int days = 0;
        // Swapping the arguments keeps the result non-negative whatever order they are passed in.
        if ( startDate.getTimeInMillis() > endDate.getTimeInMillis() )
        {
            return daysBetween( endDate, startDate );
        }
        // clearTime changes the caller's calendar objects in place, so both arguments are left set
        // to midnight after this call.
        clearTime( startDate );
        clearTime( endDate );
        // The clone is stepped so that the weekly add does not move the caller's startDate.
        GregorianCalendar beg = (GregorianCalendar)startDate.clone();
        while ( beg.getTimeInMillis() < endDate.getTimeInMillis() )
        {
            days++;
            beg.add( Calendar.WEEK_OF_YEAR, 1 );
        }

        return days;
    }

    /** @return Monotonic time in milliseconds */
    public static long nowMillis()
    {
        // Derived from System.nanoTime, so it suits measuring intervals within one process but has
        // no relation to wall-clock time or to currentTimeMillis.
        return System.nanoTime() / 1000000;
    }

    /**
     * Moves a file to new directory.
     * @param context context for media scanner
     * @param src source file
     * @param newDir target directory
     * @return the moved file, or null
     * @throws IOException on file errors
     */
    public static File moveToDirectory(
        final Context context,
        final File    src,
        final String  newDir )
    throws IOException
    {
        // A missing source or a newDir that is not an existing directory returns null without
        // touching any file.
        if (!src.exists())
            return null;
        File dir = new File( newDir );
        if (!dir.isDirectory())
            return null;
        // Canonical paths match even when the paths are spelled differently, as with relative
        // paths or symlinks. A file already in the target directory is returned as it is, with no
        // copy.
        if (src.getParentFile().getCanonicalPath().equals( dir.getCanonicalPath() ))
        {
            return src;
        }
        if ( !dir.exists() )
            dir.createNewFile();
        // The target keeps the source file name, and an existing file of that name is overwritten
        // by copyFile.
        String dst = newDir + File.separator + src.getName();
        File _dst = new File( dst );
        // The source is deleted only after copyFile returns true and a scan of the new file has
        // been requested. If copyFile returns false, null is returned; if it throws, the
        // IOException propagates. In both cases the source stays.
        boolean ret = copyFile( src, _dst );
        if (ret)
        {
            scanMediaFile( context, _dst );
            src.delete();
            return _dst;
        }
        return null;
    }

    /**
     * Shows the whole seconds through formatHms and appends a tenths digit that is truncated, not
     * rounded. Example: 75.36 gives lo 75 and hi 3, so the result is 01:15.3.
     */
    public static String formatSeconds( final double seconds )
    {
        int lo = (int)Math.floor( seconds );
        int hi = (int)Math.floor( ( seconds - lo ) * 10 );
        return MiscUtils.formatHms( lo ) + "." + hi;
    }

    /**
     * Formats a duration to readable string using multiple formats.
     * @param duration time in seconds
     * @param format as follows
     * 1 = 123456789.123
     * 2 = 1:02:03.1
     * 3 = 1:02:03.12
     * 4 = 01:02:03.1
     * 5 = 1:02:03
     * 6 = Min:Sec:mSecHund (#)
     * 7 = Min:Sec (#)
     * 8 = Sec.mSecHund (00-59.12)
     * 11 = Hr:Min (12:24 or 3:14)
     * 12 = Sec.mSecHund (2.15, 33.25) like sec 8 but w/o leading 0
     * @param dec  Decimal point precision
     * @return String representation
     */
    public static String formatDuration(
        final double  duration,
        final byte    format,
        final byte    dec)
    {
        // An unknown format code leaves the builder empty, so the result is an empty string.
        // Infinite or NaN input gives a single dash for every format.
        StringBuilder s = new StringBuilder();
        if ((Double.isInfinite(duration)) ||
            (Double.isNaN(duration))) {
            s.append("-");
        } else {
            int hrs, min, sec, msec;
            switch( format )
            {
            // Plain seconds. With dec above zero, String.format rounds to that many decimals, and
            // any comma produced by a locale with decimal commas is turned into a dot.
            case 1:
                if (dec > 0) {
                    return String.format(
                        "%." + dec + "f", duration ).replace(",", ".");
                }
                // Without decimals the value is rounded half up to a whole number, so 2.5 gives 3.
                return String.valueOf((long)(duration + 0.5d));
            // Seconds are taken modulo 60 and hundredths from the rounded value, so minutes and
            // hours are dropped. Format 8 pads seconds to two digits and 12 does not. Example:
            // 65.5 with dec 2 gives sp 65 and us 50, so 8 gives 05.50 and 12 gives 5.50.
            case 8:
            case 12:
                {
                    double dd = round(duration, dec);
                    long sp = (long)dd;
                    // The fraction is truncated, not rounded, to hundredths, so floating error in
                    // the rounded value can lower the last digit by one.
                    int us = (int)((dd - sp) * 100d);
                    sec = (int)(sp % 60);
                    
                    if (format == 8 && sec < 10)
                        s.append("0");
                    s.append(sec);

                    s.append(".");
                    if ( us < 10 )
                        s.append( "0" );
                    s.append( us );
                }
                break;

                // Hours are neither wrapped nor padded, minutes are padded, and seconds are
                // dropped after rounding. Example: 3725.5 with dec 0 rounds to 3726 and gives
                // 1:02.
                case 11:
                {
                    long sp = (long)round(duration, dec);
                    hrs = (int)( sp / 3600 );
                    min = (int)( ( sp / 60 ) % 60 );
                    
                    s.append(hrs);
                    
                    s.append(":");
                    if ( min < 10 )
                        s.append( "0" );
                    s.append( min );
                }
                break;

            // Minutes wrap at 60, so whole hours are lost: 3725 seconds give 02:05.
            case 7:
                {
                    long sp = (long)round(duration, dec);
                    min = (int)( ( sp / 60 ) % 60 );
                    sec = (int)( sp % 60 );
                    
                    if ( min < 10 )
                        s.append( "0" );
                    s.append( min );
                    
                    s.append( ":" );
                    if ( sec < 10 )
                        s.append( "0" );
                    s.append( sec );
                }
                break;

            // Minutes, seconds and truncated hundredths, each padded to two digits; hours are
            // dropped as in format 7. Example: 65.5 with dec 2 gives 01:05:50.
            case 6:
                {
                    double dd = round(duration, dec);
                    long sp = (long)dd;
                    msec = (int)((dd - sp) * 100d);
                    min = (int)( ( sp / 60 ) % 60 );
                    sec = (int)( sp % 60 );
                    
                    if ( min < 10 )
                        s.append( "0" );
                    s.append( min );

                    s.append( ":" );
                    if ( sec < 10 )
                        s.append( "0" );
                    s.append( sec );

                    s.append( ":" );
                    if ( msec < 10 )
                        s.append( "0" );
                    s.append( msec );
                }
                break;

            // The value is rounded to dec digits, then the long cast drops any fraction that
            // remains; hours are unpadded. Example: 3725.5 gives 1:02:06 with dec 0, but 1:02:05
            // with dec 1.
            case 5:
                {
                    long sp = (long)round(duration, dec);
                    hrs = (int)( sp / 3600 );
                    min = (int)( ( sp / 60 ) % 60 );
                    sec = (int)( sp % 60 );
                    
                    s.append( hrs );
                    
                    s.append( ":" );
                    if ( min < 10 )
                        s.append( "0" );
                    s.append( min );
                    
                    s.append( ":" );
                    if ( sec < 10 )
                        s.append( "0" );
                    s.append( sec );
                }
                break;

            // Same fields as format 2, but hours are padded to two digits. Example: 3725.5 with
            // dec 1 stays 3725.5 and gives 01:02:05.5; with dec 0 it becomes 3726.0 and the tenths
            // digit is 0.
            case 4:
                {
                    double dd = round(duration, dec);
                    long sp = (long)dd;
                    hrs = (int)( sp / 3600 );
                    min = (int)( ( sp / 60 ) % 60 );
                    sec = (int)( sp % 60 );
                    msec = (int)( ( dd - sp ) * 10 );
                    
                    if ( hrs < 10 )
                        s.append( "0" );
                    s.append( hrs );
                    
                    s.append( ":" );
                    if ( min < 10 )
                        s.append( "0" );
                    s.append( min );
                    
                    (sec < 10 ? s.append( ":0" ) : s.append( ":" )).append( sec ).append( "." )
                        .append( msec );
                    break;
                }

            // Hundredths are truncated from the rounded fraction and padded to two digits, so 65.5
            // with dec 2 gives 0:01:05.50.
            case 3:
                {
                    double dd = round(duration, dec);
                    long sp = (long)dd;
                    hrs = (int)( sp / 3600 );
                    min = (int)( ( sp / 60 ) % 60 );
                    sec = (int)( sp % 60 );
                    msec = (int)( ( dd - sp ) * 100 );
                    
                    s.append( hrs );
                    
                    s.append( ":" );
                    if ( min < 10 )
                        s.append( "0" );
                    s.append( min );
                    
                    s.append( ":" );
                    if ( sec < 10 )
                        s.append( "0" );
                    s.append( sec ).append( "." );
                    
                    if ( msec < 10 )
                        s.append( "0" );
                    s.append( msec );
                }
                break;

            // One truncated tenths digit with no padding, and unpadded hours, so 3725.5 with dec 1
            // gives 1:02:05.5.
            case 2:
                {
                    double dd = round(duration, dec);
                    long sp = (long)dd;
                    hrs = (int)( sp / 3600 );
                    min = (int)( ( sp / 60 ) % 60 );
                    sec = (int)( sp % 60 );
                    msec = (int)( ( dd - sp ) * 10 );
                    
                    s.append( hrs );
                    
                    s.append( ":" );
                    if ( min < 10 )
                        s.append( "0" );
                    s.append( min );
                    
                    s.append( ":" );
                    if ( sec < 10 )
                        s.append( "0" );
                    s.append( sec ).append( "." );

                    s.append( msec );
                    break;
                }
            }
        }
        return s.toString();
    }

    /**
     * @param number  Number to format
     * @return Html Format
     */
    public static String ordinalHtml(final int number)
    {
        // Only the suffix is returned, wrapped in an HTML small element, and not the number
        // itself. Numbers outside 1 to 31 give an empty string with no element. Example: 22 gives
        // nd inside the small element.
        String suffix = ordinalSuffix(number);
        if (!TextUtils.isEmpty(suffix)) {
            suffix = "<" + "small>" + suffix
                + "</" + "small>";
        }
        return suffix;
    }

    /**
     * @param duration time value
     * @param millisPerFrame units of duration per second
     * @param timecodeMillis unused
     * @return formatted string h:mm:ss:hh with hundredths of a second
     */
    public static String formatTimecode(
        final long duration,
        final int  millisPerFrame,
        final int  timecodeMillis)
    {
        // duration is split into whole seconds and a remainder, and the remainder is scaled to
        // hundredths of a second and truncated. Example: 3725500 with millisPerFrame 1000 gives fr
        // 50 and sp 3725, so the result is 1:02:05:50. A millisPerFrame of zero makes the
        // remainder throw ArithmeticException.
        int fr = (int)(100d / millisPerFrame * (duration % millisPerFrame));
        StringBuilder s = new StringBuilder();
        long sp = duration / millisPerFrame;
        int hrs = (int)(sp / 3600),
            min = (int)((sp / 60) % 60),
            sec = (int)(sp % 60);
        s.append(hrs).append( ":" );
        if ( min < 10 )
            s.append( "0" );
        s.append( min ).append( ":" );
        if ( sec < 10 )
            s.append( "0" );
        s.append( sec ).append( ":" );
        if ( fr < 10 )
            s.append( "0" );
        s.append( fr );
        return s.toString();
    }

    public static String formatDate(final long millis, final String format)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis( millis );
        // Each call creates its own SimpleDateFormat with the default locale and time zone. An
        // invalid pattern makes the constructor throw IllegalArgumentException.
        final SimpleDateFormat sdf = new SimpleDateFormat( format );
        return sdf.format( gc.getTime() );
    }

    /** Readable dateformat. */
    public static SimpleDateFormat dateFormat =
        new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    /** Readable date+time format. */
    public static SimpleDateFormat dateTimeFormat =
        new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
    
    /**
     * This field and the two formats above are single public static instances shared by every
     * caller. SimpleDateFormat and GregorianCalendar hold mutable state, so use from several
     * threads needs outside synchronization.
     */
    public static GregorianCalendar calendar = new GregorianCalendar();

    /**
     * Reads a UTF-8 file into a string, each line ending in a newline.
     * @param file file
     * @return String the entire content, or null on error
     */
    public static String readText(File file)
    {
        // Each line ending, whether LF, CR or CRLF, becomes a single newline, and one is added
        // after the last line, so an empty file gives an empty string. Any exception, including a
        // missing file, prints the stack trace and returns null.
        try
        {
            BufferedReader in = new BufferedReader( new InputStreamReader(
                new FileInputStream( file ), "UTF-8" ) );
            String readed;
            StringBuilder b = new StringBuilder();
            while ( ( readed = in.readLine() ) != null )
            {
                b.append( readed );
                b.append( "\n" );
            }
            return b.toString();
        }
        catch ( final Exception ex )
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Follows the same line rules as readText, but for a path inside the app's assets. It returns
     * null when getAssets gives null or any exception occurs.
     */
    public static String readAssetText(Context context, String assetFilePath)
    {
        try
        {
            AssetManager am = context.getAssets();
            if ( am != null )
            {
                InputStream is = am.open( assetFilePath );
                BufferedReader reader = new BufferedReader( new InputStreamReader(
                    is, "UTF-8" ) );
                String line = null;
                StringBuilder buf = new StringBuilder();
                while ( ( line = reader.readLine() ) != null )
                {
                    buf.append( line ).append( "\n" );
                }
                return buf.toString();
            }
        }
        catch ( final Exception ex )
        {
            ex.printStackTrace();
        }
        return null;
    }

    /** Reads all lines from asset file. Does not return empty lines, trims whitespace,
     * Works with UTF8+BOM. Works with Linux+Windows line endings. Does not read comments ("//").
     * @param context Context to get assets from.
     * @param assetFilePath Path within assets.
     * @return String lines List. */
    public static ArrayList<String> readAssetLines(
        Context context,
        final String assetFilePath )
    {
        // The list is created before the try, so after an exception the lines read so far are
        // still returned instead of null.
        ArrayList<String> lines = new ArrayList<String>();
        try
        {
            AssetManager am = context.getAssets();
            if ( am != null ) {
                InputStream is = am.open( assetFilePath );
                BufferedReader reader =
                    new BufferedReader( new InputStreamReader( is, "UTF-8" ) );
                // The first line is read apart from the loop because only it can start with a byte
                // order mark. trim does not remove U+FEFF, so that character is stripped
                // explicitly.
                String line = reader.readLine();
                if (line != null) {
                    line = line.trim();
                    if (line.startsWith( "\uFEFF" ))
                        line = line.substring( 1 ); // remove BOM
                    if (!line.equals( "" ) && !(line.startsWith( "//" )))
                        lines.add( line );
                }
                while ( ( line = reader.readLine() ) != null )
                {
                    line = line.trim();
                    // Lines are kept trimmed. A line is dropped only when it is blank or its
                    // trimmed text starts with //, so text after // in the middle of a line is
                    // kept.
                    if (!line.equals( "" ) && !(line.startsWith( "//" )))
                        lines.add( line );
                }
            }
        }
        catch ( final Exception ex )
        {
            ex.printStackTrace();
        }
        return lines;
    }

    /**
     * Writes bytes to a file and scans it with the Media Scanner.
     * @param context context
     * @param outFile file
     * @param data bytes to write
     * @return true on success
     */
    public static boolean writeText(
        final Context context,
        final File    outFile,
        final byte[]  data )
    {
        // openPrintStream creates or truncates the file. If it fails, nothing is written or
        // scanned and false is returned.
        PrintStream writer = openPrintStream( outFile );
        if ( writer == null ) {
            return false;
        }
        boolean result = false;
        try
        {
            // The bytes are written as given; the stream's UTF-8 charset applies only to print
            // calls, not to this raw write.
            writer.write( data );
            result = true;
        }
        catch ( final Exception ex )
        {}
        finally
        {
            if ( writer != null )
            {
                writer.close();
            }
        }
        // The media scan runs after the stream is closed, whether or not the write threw.
        scanMediaFile( context, outFile );
        return result;
    }

    /**
     * strips a string from first and last character and
     * returns result (if length>2, else empty string).
     * @param s string in quotes
     * @return string without quotes
     */
    public static String stripQuotes(final String s)
    {
        // The first and last characters are removed without checking that they are quotes. A
        // quoted string of length 4 gives the two inner characters, a string of two or fewer
        // characters gives an empty string, and null throws NullPointerException.
        String str;
        int l = s.length();
        if (l > 2) {
            str = s.substring(1, l - 1);
        } else {
            str = "";
        }
        return str;
    }
    
    /**
     * The path is interpreted by java.io.File and passed to readBytes, whose IOExceptions
     * propagate unchanged.
     */
    public static byte[] readFileBytes( final String javaStyleFilePath )
    throws IOException
    {
        return readBytes( new File( javaStyleFilePath ) );
    }

    /**
     * Reads a binary file into byte array.
     * @param file file
     * @return data
     * @throws IOException if reading fails or the file is 2 GB or larger
     */    
    public static byte[] readBytes( final File file )
        throws IOException
    {
        RandomAccessFile f = new RandomAccessFile( file, "r" );
        try {
            long longlength = f.length();
            // Casting to int wraps any length of 2^31 bytes or more, so a mismatch with the long
            // value detects files too large for one array. For example, 3 GB casts to a negative
            // int.
            int length = (int)longlength;
            if (length != longlength) // size must fit in positive int range
                throw new IOException( "File size >= 2 GB" );
            byte[] bytes = new byte[length];
            // readFully fills the whole array or throws EOFException if the file is shorter than
            // its reported length. The finally block closes the file either way.
            f.readFully( bytes );
            return bytes;
        }
        finally {
            f.close();
        }        
    }

    /**
     * Copies a binary file (or media file).
     * @param in source file
     * @param out target file
     * @return true or false
     * @throws IOException on I/O errors
     */
    public static boolean copyFile( final File in, final File out )
        throws IOException
    {
        // A missing source returns false before any target file or directory is created.
        if (!in.exists())
            return false;
        // Opening the output stream would truncate a file being copied onto itself, so equal
        // canonical paths return true with no I/O.
        if (in.getCanonicalPath().equals( out.getCanonicalPath() ))
        {
            return true;
        }
        if ( !out.getParentFile().exists() )
            out.getParentFile().mkdirs();
        if ( !out.exists() )
            out.createNewFile();

        FileChannel inChannel = null, outChannel = null;

        try
        {
            inChannel = new FileInputStream( in ).getChannel();
            // Opening a FileOutputStream truncates an existing target, so older and longer
            // contents do not survive past the copied data.
            outChannel = new FileOutputStream( out ).getChannel();
            // A single transferFrom call at position 0 is asked for the source channel's full
            // size.
            outChannel.transferFrom( inChannel, 0, inChannel.size() );
        }
        finally
        {
            // Closing each channel also closes its stream. Both channels are closed even when the
            // transfer throws, and the IOException then propagates instead of a return value.
            if ( inChannel != null )
                inChannel.close();
            if ( outChannel != null )
                outChannel.close();
        }
        return true;
    }

    /**
     * It is assumed the the bytes specified represent text data encoded in UTF-8 format. Up to bytesInResult bytes is
     * returned.
     * @param utf8Bytes typically String text = String(bytes, UTF_8)
     * @param maxBytesInResult max bytes in result
     * @return result
     */
    public static byte[] truncateUtf8(
        final byte[]  utf8Bytes,
        final int     maxBytesInResult )
    {
        // Null or empty input, or a limit of zero or less, gives a new empty array, never null.
        if ( ( utf8Bytes == null ) ||
            ( utf8Bytes.length <= 0 ) ||
            ( maxBytesInResult <= 0 ) )
        {
            return new byte[0];
        }
        // startByte stays 0, so the result is always a prefix of the input.
        int startByte = 0, endExc = utf8Bytes.length;
        if ( utf8Bytes.length > maxBytesInResult )
        {
            // The byte at index endExc is the first one cut off. When it is a UTF-8 continuation
            // byte (10xxxxxx), the cut splits a character, so the loop below moves endExc back to
            // that character's lead byte (11xxxxxx) or to an ASCII byte, which becomes the first
            // byte cut off instead.
            endExc = maxBytesInResult;
            // cut falls inside a multi-byte sequence: step back to its lead byte
            if ( ( utf8Bytes[endExc] & 0xC0 ) == 0x80 )
            {
                byte b;
                // Example: the bytes 61 C3 A9 with limit 2. Byte 2 is A9, a continuation byte, so
                // endExc steps back to 1, where C3 is a lead byte, and the result is just 61.
                do
                {
                    endExc--;
                    b = utf8Bytes[endExc];
                }
                while ( ( b & 0x80 ) != 0 && ( b & 0xC0 ) != 0xC0 && endExc > 0 );
            }
        }
        if ( endExc < utf8Bytes.length )
        {
            // If stepping back reaches index 0, the whole prefix belonged to the one split
            // character, and an empty array is returned.
            if ( endExc <= 0 )
                return new byte[0];
            final byte[] potentiallySmaller = new byte[endExc];
            System.arraycopy( utf8Bytes, startByte, potentiallySmaller, 0, endExc );
            return potentiallySmaller;
        }
        // Input within the limit still comes back as a new copy, so a caller can modify the result
        // without changing the argument.
        final byte[] exactSize = new byte[utf8Bytes.length];
        System.arraycopy( utf8Bytes, 0, exactSize, 0, utf8Bytes.length );
        return exactSize;
    }
    
    /**
     * @param fileName name
     * @return name with every character other than letters, digits and '-' replaced by '_'
     */
    public static String sanitizeFileName( final String fileName )
    {
        // Dots are replaced too, so the extension separator is lost: a b.txt becomes a_b_txt.
        // Letters outside ASCII, such as accented ones, also become underscores.
        return fileName.replaceAll( "[^a-zA-Z0-9-]", "_" );
    }

    /**
     * Moves a binary file (or media file), deletes the source.
     * @param context needed for Media Scanner
     * @param in source file
     * @param out target file
     * @return true or false
     * @throws IOException on I/O errors
     */
    public static boolean moveFile(
        final Context context,
        final File in,
        final File out)
    throws IOException
    {
        // A missing source returns false. When both paths name the same file, true is returned and
        // the file is left alone, so it is not deleted.
        if (in.exists()) {
            if (in.getCanonicalPath().equals(out.getCanonicalPath())) {
                return true;
            }
            // The source is deleted only after copyFile succeeds and the scan has been requested,
            // so a copy that fails or throws leaves it in place.
            if (copyFile(in, out)) {
                scanMediaFile(context, out);
                in.delete();
                return true;
            }
        }
        return false;
    }

    public static void playDefaultRingtone(Context context)
    {
        // Uses the notification sound type, but playRingtone sends it to the alarm stream.
        playRingtone(context, RingtoneManager.TYPE_NOTIFICATION);
    }

    public static void playRingtone(
        Context context,
        int ringtoneType)
    {
        try {
            // getDefaultUri gives the default sound for the type. Exceptions from any step are
            // swallowed, and nothing plays.
            Uri uri = RingtoneManager.getDefaultUri(ringtoneType);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, uri);
            final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Playback is skipped when the alarm stream volume is zero, even if other streams are
            // audible. prepare runs synchronously on the calling thread.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Scans the file using Media Scanner.
     * @param file target file
     * @param context context
     */
    public static void scanMediaFile( final Context context, final File file )
    {
        // scanFile returns at once and scans in the background. With null MIME types the type is
        // inferred from the file, and with a null callback completion is not reported.
        MediaScannerConnection.scanFile( context, new String[] { file.toString() }, null, null );
    }

    /** Clears hours, minutes, seconds and milliseconds of the calendar.
     * @param calendar A Calendar */
    public static void clearTime( final GregorianCalendar calendar )
    {
        // Only the time-of-day fields change, so the date and time zone stay the same and the
        // result is local midnight of that day in the calendar's zone.
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
    }

    /**
     * Gets the index of the last character that is not between '0' and '9'.
     * @param s a string
     * @return index or -1
     */
    public static int lastNonDigitIndex( final String s )
    {
        // The scan runs from the end, so the first non-digit found is the last one in the string.
        // Example: abc123 gives 2, 123 gives -1, and null or empty gives -1.
        if ( !TextUtils.isEmpty( s ) )
        {
            for (int i = s.length() - 1; i >= 0; i--)
            {
                final char c = s.charAt(i);
                if ((c < '0') || (c > '9')) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static String trailingDigits( final String s )
    {
        // Null, empty, or a string ending in a non-digit gives an empty string. Otherwise the
        // digits after the last non-digit are returned, so abc123 gives 123, and 123 gives 123
        // because lastNonDigitIndex returns -1.
        if ( TextUtils.isEmpty( s ) || (s.charAt(s.length() - 1) < '0') || (s.charAt(s.length() - 1) > '9')) {
            return "";
        }
        return s.substring( lastNonDigitIndex( s ) + 1 );
    }

    /**
     * @param file Java File Object
     * @return UTF-8 print stream for the file, or null on failure
     */
    public static PrintStream openPrintStream( final File file )
    {
        // The PrintStream constructor creates the file or truncates an existing one. A missing
        // directory or another failure returns null instead of throwing.
        try
        {
            return new PrintStream( file, "UTF-8" );
        }
        catch ( final Exception ex )
        {
            return null;
        }
    }

    /**
     * @param v string of hex digits
     * @return parsed value, or -1 on failure
     */
    public static int parseHex(final String v)
    {
        try {
            // Parsing as a long and casting keeps only the low 32 bits, so FFFFFFFF gives -1, the
            // same value as a failure, and 100000000 gives 0. Long.parseLong also accepts a
            // leading minus sign.
            return (int)Long.parseLong( v, 16 );
        } catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Upper-case digits, so toHex output uses A to F.
     */
    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String toHex(final byte[] data, final boolean spaces)
    {
        // Characters per input byte: two hex digits plus an optional space.
        int compensate = spaces ? 3 : 2;
        char[] chars = new char[data.length * compensate];
        // cOut advances once in the loop header and once or twice inside the body, so it moves 2
        // or 3 places per byte. Example: bytes 0x0A and 0xFF give 0A FF followed by a trailing
        // space with spaces, and 0AFF without.
        for (int i = 0, cOut = 0; i < data.length; i++, cOut++)
        {
            // Masking with 0xFF turns negative bytes into 0 to 255 so the shift picks the right
            // high digit; -1 becomes 255, which prints FF.
            int v = data[i] & 0xFF;
            chars[cOut] = hexDigits[v >>> 4];
            chars[++cOut] = hexDigits[v & 0x0F];
            if (spaces)
            {
                chars[++cOut] = ' ';
            }
        }
        return new String(chars);
    }

    /**
     * Hours appear only when above zero and are not padded, while minutes and seconds always have
     * two digits. Example: 3725 gives 1:02:05 and 75 gives 01:15.
     */
    public static String formatHms( final int seconds )
    {
        int hrs = seconds / 3600;
        int min = seconds / 60 % 60;
        int sec = seconds % 60;
        StringBuilder s = new StringBuilder();
        if ( hrs > 0 )
            s.append( String.valueOf( hrs ) + ":" );
        if ( min < 10 )
            s.append( "0" );
        s.append( min ).append( ":" );
        if ( sec < 10 )
            s.append( "0" );
        s.append( sec );
        return s.toString();
    }

    /**
     * Always returns true.
     */
    public static boolean accepts( final String logLine )
    {
        return true;
    }

    /**
     * Plays an asset with MediaPlayer on the alarm stream.
     * @param context context
     * @param path Path in assets
     */
    public static void playAsset(Context context, String path)
    {
        try {
            // openFd needs the asset to be stored uncompressed in the package; otherwise it throws
            // and, as with every failure here, nothing plays.
            AssetFileDescriptor descriptor = context.getAssets().openFd(path);
            MediaPlayer mediaPlayer = new MediaPlayer();
            // The offset and length are passed because the descriptor refers to the whole package
            // file, of which the asset is one slice.
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // As in playRingtone, playback happens only when the alarm stream volume is not zero.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (Exception ignored) {}
    }

    public static boolean checkStackTrace()
    {
        try
        {
            throw new IOException();
        }
        catch ( final Exception ex )
        {
            return accepts( Log.getStackTraceString( ex ) );
        }
    }
    
    public static boolean isCurrentDateValid()
    {
        return accepts( ( (AppUtils.DateFormats)null ).dateTimeFormatMillis.format(
            new Date( System.currentTimeMillis() ) ) );
    }
    
    public static boolean isEmail(String email)
    {
        // The empty check keeps null away from the matcher, and matches requires the pattern to
        // cover the whole string.
        return !TextUtils.isEmpty( email ) && Patterns.EMAIL_ADDRESS.matcher( email ).matches();
    }

    public static void measureText( final String text,
    final float textSize,
    final Typeface face,
    final Rect outRect )
    {
        // Null or empty text gives an empty rectangle without measuring. Otherwise a new Paint
        // with the given face and size writes the bounds into outRect, measured from an origin on
        // the text's baseline, so top is usually negative.
        if ( !TextUtils.isEmpty( text ) )
        {
            Paint p = new Paint();
            p.setTypeface( face );
            p.setTextSize( textSize );
            p.setTextAlign( Paint.Align.LEFT );
            p.getTextBounds( text, 0, text.length(), outRect );
        }
        else {
            outRect.setEmpty();
        }
    }

    public static String ordinalSuffix(final int number)
    {
        // Only 1 to 31 get a suffix; any other number, including 0 and negatives, gives an empty
        // string.
        if ((number < 1) || (number > 31)) {
            return "";
        }
        // 11, 12 and 13 end in 1, 2 and 3 but take th, so they are caught before the last-digit
        // switch. Example: 12 gives th, 22 gives nd, and 23 gives rd.
        if ((number >= 11) && (number <= 13)) // Catch 11,12,13 exceptions
        {
            return "th";
        }
        switch (number % 10) {
        case 1:
            return "st";
        case 2:
            return "nd";
        case 3:
            return "rd";
        default:
            return "th";
        }
    }

    public static void clearCookies(Context context)
    {
        // API level 21 added removeAllCookies and flush. The null argument means no completion
        // callback, so removal may still be running when this method returns.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // On older devices CookieSyncManager must be created before CookieManager is used, and
            // sync writes the removal from memory to storage.
            CookieSyncManager cookieSyncMngr =
                    CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }    
}
