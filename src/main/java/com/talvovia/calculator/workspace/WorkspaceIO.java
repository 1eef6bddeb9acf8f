/*
 * Stores each named workspace as an app-private directory. The directory holds an info.xml file
 * with the size limit, the problem count, four memory assignments and three user functions, plus
 * one binary file for each problem, named by its index 0, 1, 2 and so on. A problem file is a run
 * of length-prefixed byte records: a digit-grouping control record, then the name, the description
 * and any items. Inserting, removing and reordering keep the numbering contiguous by renaming
 * files, then rewrite or touch info.xml. saveFromCalc and restoreToCalc move the memories and
 * functions between this object and the calculator engine, and many operations synchronize on the
 * shared static LOCK.
 */
package com.talvovia.calculator.workspace;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.talvovia.builder.DisplayConverter;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.IntList;
import com.talvovia.filechooser.ArchiveUtils;
import com.talvovia.filechooser.FileOps;
import com.talvovia.filechooser.XmlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for storing information about a solution file(f, g, h, mem1, digit
 * grouping size, etc.)
 */

public class WorkspaceIO
{
    /**
     * Set when readInfo cannot open or parse info.xml; parsing stops there, so fields read before
     * the failure keep their values and the rest keep their defaults.
     */
    private boolean readError = false;

    /**
     * Opens the "default" workspace; if its directory does not exist yet, this creates it and
     * writes info.xml with a limit of 20.
     */
    public static void initDefault( Context cont )
    {
        openWorkspace( "default" );
    }

    /**
     * Returns null if the name fails isValidName or the new directory cannot be created. An
     * existing directory is read from its info.xml; a new one gets a fresh workspace with no
     * problems and a limit of 20, and its info.xml is written at once.
     */
    static WorkspaceIO openWorkspace( String name )
    {
        synchronized ( LOCK )
        {
            WorkspaceIO workspace = null;
            if ( AppContextHolder.isValidName( name ) )
            {
                File startDir = AppContextHolder.context.getDir( "workspace",
                        Context.MODE_PRIVATE );
                File newDir = new File( startDir, name );
                if ( !newDir.exists() )
                {
                    if ( newDir.mkdirs() )
                    {
                        // Default maximum size
                        workspace = new WorkspaceIO( name, 20 );
                    }
                }
                else
                {
                    workspace = new WorkspaceIO( name );
                }
            }
            return workspace;
        }
    }

    static String[] listWorkspaces()
    {
        synchronized ( LOCK )
        {
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            // Each entry is a workspace directory name; File.list returns null if the directory
            // cannot be listed.
            return startDir.list();
        }
    }

    /**
     * Loads an existing workspace; defaults are set first so that entries missing from info.xml,
     * or a failed read, still leave usable memory and function strings.
     */
    WorkspaceIO( String name )
    {
        super();
        synchronized ( LOCK )
        {
            this.workspaceName = name;
            this.initDefaults();
            readInfo();
        }
    }

    /**
     * Creates a new workspace with no problems and writes its info.xml at once; its only caller,
     * openWorkspace, already holds LOCK, so it does not lock here.
     */
    private WorkspaceIO( String name, int size )
    {
        super();
        this.workspaceName = name;
        this.currentSize = 0;
        this.maxSize = size;
        this.initDefaults();
        this.writeInfo();
    }

    /**
     * Fills the four memories with "M1=0" to "M4=0" and defines f, g and h as 0, in the same
     * assignment form that info.xml stores.
     */
    private void initDefaults()
    {
        memories = new String[4];
        userFuncs = new String[3];
        for ( int i = 0; i < 4; ++i )
        {
            // The array index is 0-based and the memory name 1-based, so i = 0 gives "M1=0".
            memories[i] = "M" + Integer.toString( i + 1 ) + "=0";
        }
        userFuncs[0] = "f()=0";
        userFuncs[1] = "g()=0";
        userFuncs[2] = "h()=0";
    }

    boolean hasReadError()
    {
        return this.readError;
    }

    /**
     * Marks the workspace as changed without rewriting info.xml; rename and reorder use it because
     * they change files but not the counts, and getLastModified reads this time.
     */
    private void touchInfoFile()
    {
        File startDir = AppContextHolder.context.getDir( "workspace",
                Context.MODE_PRIVATE );
        File wspDir = new File( startDir, workspaceName );
        File infoFile = new File( wspDir, "info.xml" );
        infoFile.setLastModified( System.currentTimeMillis() );
    }

    public final long getLastModified()
    {
        synchronized ( LOCK )
        {
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            File wspDir = new File( startDir, workspaceName );
            File infoFile = new File( wspDir, "info.xml" );
            return infoFile.lastModified();
        }
    }

    /**
     * Rewrites info.xml in full from the fields and returns false only when the file cannot be
     * created or the encoding is unsupported.
     */
    private final boolean writeInfo()
    {
        try
        {
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            File wspDir = new File( startDir, workspaceName );
            File infoFile = new File( wspDir, "info.xml" );
            PrintWriter infostream = new PrintWriter( infoFile, "UTF-8" );
            infostream.println( "<?xml version=\"1.0\" encoding=\"utf-8\"?>" );
            // The version is written as 1, so a later readInfo does not run the version-0
            // conversion; readInfo matches children by name, so their order here does not matter
            // to it.
            infostream.println( "<workspace version=\"1\">" );
            infostream.println( "<max_size>" + this.maxSize + "</max_size>" );
            infostream.println( "<current_size>" + this.currentSize
                    + "</current_size>" );

            for ( int i = 0; i < 4; ++i )
            {
                // num is the 0-based array index that readMem reads back.
                infostream.println( "<mem num=\"" + i + "\">"
                        + XmlUtil.escape( memories[i] ) + "</mem>" );
            }
            // readUserFunc maps the first letter of type back to an index, so f, g and h go to 0,
            // 1 and 2.
            infostream.println( "<user_func type=\"f\">"
                    + XmlUtil.escape( userFuncs[0] ) + "</user_func>" );
            infostream.println( "<user_func type=\"g\">"
                    + XmlUtil.escape( userFuncs[1] ) + "</user_func>" );
            infostream.println( "<user_func type=\"h\">"
                    + XmlUtil.escape( userFuncs[2] ) + "</user_func>" );
            infostream.println( "</workspace>" );
            infostream.close();
            return true;
        }
        catch ( UnsupportedEncodingException e )
        {
            return false;
        }
        catch ( FileNotFoundException e )
        {
            return false;
        }
    }

    /**
     * Renames the workspace directory. workspaceName changes only if File.renameTo succeeds, and
     * an invalid name returns false with nothing changed. The info file is touched after the
     * rename whether or not it worked, under the name then current.
     */
    final boolean renameWorkspace( String name )
    {
        synchronized ( LOCK )
        {
            boolean result = false;
            if ( AppContextHolder.isValidName( name ) )
            {
                File startDir = AppContextHolder.context.getDir( "workspace",
                        Context.MODE_PRIVATE );
                File oldDir = new File( startDir, workspaceName );
                File newDir = new File( startDir, name );
                result = oldDir.renameTo( newDir );
                if ( result )
                {
                    workspaceName = name;
                }
                touchInfoFile();
            }
            return result;
        }
    }

    final void deleteWorkspace()
    {
        WorkspaceIO.deleteDir( workspaceName );
    }

    /**
     * Deletes each file directly inside the workspace directory first, because File.delete does
     * not remove a directory that is not empty.
     */
    private static void deleteDir( String workspaceName )
    {
        synchronized ( LOCK )
        {
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            File curDir = new File( startDir, workspaceName );
            for ( File file : curDir.listFiles() )
            {
                file.delete();
            }
            curDir.delete();
        }
    }

    /**
     * Parses info.xml with a pull parser, filling the sizes, memories and functions by element
     * name and skipping unknown elements. Any exception, including a missing file or a non-numeric
     * size, sets readError and stops parsing. A version attribute of "0" then triggers decodeAll
     * to convert the problem files.
     */
    private void readInfo()
    {
        File startDir = AppContextHolder.context.getDir( "workspace",
                Context.MODE_PRIVATE );
        File wspDir = new File( startDir, workspaceName );
        File infoFile = new File( wspDir, "info.xml" );
        XmlPullParser parser = Xml.newPullParser();
        // Starts empty so that a failure before the root tag still leaves a value for the version
        // check after the try.
        String version = "";
        try
        {
            FileInputStream fin = new FileInputStream( infoFile );
            try
            {
                // With namespace processing off, element names are matched as plain names.
                parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                        false );
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput( fin, null );
                parser.nextTag();
                // require throws if the first tag is not workspace, which reaches the catch below
                // and sets readError.
                parser.require( XmlPullParser.START_TAG, null, "workspace" );
                version = parser.getAttributeValue( null, "version" );
                while ( parser.next() != XmlPullParser.END_TAG )
                {
                    // Text and other events between child elements are passed over; only start
                    // tags are dispatched.
                    if ( parser.getEventType() != XmlPullParser.START_TAG )
                    {
                        continue;
                    }
                    String name = parser.getName();
                    if ( name.equals( "max_size" ) )
                    {
                        String maxStr = XmlUtil.readText( parser, "max_size" );
                        // Integer.valueOf throws NumberFormatException on non-numeric text, which
                        // ends parsing through the catch below.
                        maxSize = Integer.valueOf( maxStr );
                    }
                    else if ( name.equals( "current_size" ) )
                    {
                        String tmp = XmlUtil.readText( parser, "current_size" );
                        currentSize = Integer.valueOf( tmp );
                    }
                    else if ( name.equals( "mem" ) )
                    {
                        readMem( parser );
                    }
                    else if ( name.equals( "user_func" ) )
                    {
                        readUserFunc( parser );
                    }
                    else
                    {
                        XmlUtil.skip( parser );
                    }
                }
            }
            finally
            {
                fin.close();
            }
        }
        catch ( Exception e )
        {
            System.out
                    .println( "WorkspaceIO::readWorkspaceInfo caught xml reading exception" );
            this.readError = true;
        }
        // Version "0" marks problem files in the older format; decodeAll converts them with
        // DisplayConverter and then writes info.xml again as version 1.
        if ( version.equals( "0" ) )
        {
            decodeAll();
        }

    }

    /**
     * Stores the text of a mem element at the index in its num attribute; only values below 4 are
     * stored, matching the four memories.
     */
    private void readMem( XmlPullParser parser ) throws IOException,
            XmlPullParserException
    {
        String attrVal = parser.getAttributeValue( null, "num" );
        if ( attrVal != null )
        {
            int index = Integer.parseInt( attrVal );
            if ( index < 4 )
            {
                memories[index] = XmlUtil.readText( parser, "mem" );
            }
        }
    }

    /**
     * Turns the first letter of type into an index by subtracting 'f', so "f", "g" and "h" fill
     * slots 0, 1 and 2.
     */
    private void readUserFunc( XmlPullParser parser ) throws IOException,
            XmlPullParserException
    {
        String type = parser.getAttributeValue( null, "type" );
        if ( type != null && type.length() >= 1 )
        {
            char letter = type.charAt( 0 );
            userFuncs[letter - 'f'] = XmlUtil.readText( parser, "user_func" );
        }
    }

    /**
     * @return the loaded problem, or null if the file could not be read or
     *         lacked a name and description
     */
    public final WorkspaceData loadProblem( int id, boolean loadItems,
            WorkspaceData problem )
    {
        synchronized ( LOCK )
        {
            // Each record is a 4-byte big-endian length from DataInputStream.readInt followed by
            // that many bytes. Records beginning with a backslash are control records; the first
            // plain record is the name, the second the description, and any later ones are items.
            WorkspaceData resData = null;
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            File workDir = new File( startDir, workspaceName );
            File curFile = new File( workDir, Integer.toString( id ) );
            // A grouping of 3 applies when the file holds no control record.
            int digitGroupingSize = 3;
            // tmpItems stays null unless items are requested, and then reading stops at the first
            // record after the description.
            ArrayList<String> tmpItems = null;
            if ( loadItems )
            {
                tmpItems = new ArrayList<String>();
            }
            byte[] buffer;
            String name = null, description = null;
            DataInputStream in = null;
            try
            {
                FileInputStream fin = new FileInputStream( curFile );
                in = new DataInputStream( fin );
                // remaining counts the unread bytes. Example: a 30-byte file with one 26-byte
                // record leaves 26 after readInt, the record fits, and 0 is left.
                long remaining = curFile.length();
                while ( true )
                {
                    // At the end of a well-formed file readInt throws EOFException, which the
                    // IOException catch takes; that is the usual way this loop ends with every
                    // record read.
                    int curSize = in.readInt();
                    remaining -= 4;
                    // A negative length, or one larger than the bytes left, marks a damaged file;
                    // reading stops and the records read so far are kept.
                    if ( curSize < 0 || curSize > remaining )
                    {
                        break;
                    }
                    buffer = new byte[curSize];
                    in.readFully( buffer );
                    remaining -= curSize;
                    // new String(byte[]) decodes with the platform default charset, the same one
                    // String.getBytes uses in writeProblem.
                    String next = new String( buffer );
                    // Control records are recognised in any position, not only first.
                    if ( next.length() > 0 && next.charAt( 0 ) == '\\' )
                    {
                        // Control character to store in file, not to load as
                        // text for the problem
                        digitGroupingSize = WorkspaceIO.parseDigitGrouping( next );
                    }
                    else if ( name == null )
                    {
                        name = next;
                    }
                    else if ( description == null )
                    {
                        description = next;
                    }
                    else if ( tmpItems != null )
                    {
                        // Every record after the name and description is an item, kept in file
                        // order.
                        tmpItems.add( next );
                    }
                    else
                    {
                        // Should not reach here when loadItems = true
                        break;
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
            }
            catch ( IOException e1 )
            {
            }
            finally
            {
                if ( in != null )
                {
                    try
                    {
                        in.close();
                    }
                    catch ( Exception e )
                    {
                    }
                }
            }
            // Both the name and the description are required; a missing file, or one with fewer
            // than two text records, returns null and leaves any passed-in object unchanged.
            if ( name != null && description != null )
            {
                // Reusing the caller's object lets decodeAll load every file into the same
                // instance.
                if ( problem == null )
                {
                    resData = new WorkspaceData();
                }
                else
                {
                    resData = problem;
                }
                // The digit grouping, name and description are overwritten on every successful
                // load.
                resData.digitGroupingSize = digitGroupingSize;
                resData.name = name;
                resData.description = description;
                // When the file holds no items, or they are not loaded, items is set to null, so a
                // reused object keeps none from its earlier load.
                if ( tmpItems != null && tmpItems.size() > 0 )
                {
                    resData.items = new String[tmpItems.size()];
                    tmpItems.toArray( resData.items );
                }
                else
                {
                    resData.items = null;
                }
            }
            return resData;
        }
    }

    /**
     * Returns the number after the prefix, or 3 when the record is not the prefix followed by at
     * least one more character. Example: "\digit_grouping_size=4" matches and gives 4; a
     * non-numeric suffix makes Integer.parseInt throw NumberFormatException.
     */
    private static int parseDigitGrouping( String next )
    {
        final String pre = "\\digit_grouping_size=";
        int result = 3;
        // The strict > needs at least one character after the prefix, so the bare prefix gives 3.
        if ( next.length() > pre.length() )
        {
            String out = next.substring( 0, pre.length() );
            if ( out.equals( pre ) )
            {
                String number = next.substring( pre.length() );
                result = Integer.parseInt( number );
            }
        }
        return result;
    }

    /**
     * This method inserts the problem to the end of the workspace, the
     * equivalent of {@link #insertProblem(WorkspaceData, int)} with the
     * position set as the current size
     * 
     * @param in
     * @return true if the problem was successfully added
     */
    public final boolean addProblem( WorkspaceData in )
    {
        return this.insertProblem( in, this.currentSize );
    }

    /**
     * @param in
     * @return true if problem added successfully
     */
    public final boolean insertProblem( WorkspaceData in, int position )
    {
        // Shifts the files at position and above up by one, working from the highest index down so
        // that no rename lands on a file not yet moved. Example: with currentSize 3 and position
        // 1, 2 becomes 3, then 1 becomes 2, and the new problem is written as 1.
        synchronized ( LOCK )
        {
            boolean res = false;
            // A full workspace is refused with nothing moved or written.
            if ( currentSize < maxSize )
            {
                File startDir = AppContextHolder.context.getDir( "workspace",
                        Context.MODE_PRIVATE );
                File workDir = new File( startDir, workspaceName );
                for ( int index = currentSize - 1; index >= position; --index )
                {
                    File file1 = new File( workDir, Integer.toString( index ) );
                    File file2 = new File( workDir,
                            Integer.toString( index + 1 ) );
                    file1.renameTo( file2 );
                }
                // The file is written before the count is raised and info.xml rewritten, so the
                // stored count includes the new problem.
                writeProblem( in, position );
                ++currentSize;
                writeInfo();
                res = true;
            }
            else
            {
                // should not reach here
                System.out
                        .println( "WorkspaceIO::addProblem: error, size too big! "
                                + "currentSize = "
                                + currentSize
                                + ", maxSize = " + maxSize );
            }
            return res;
        }
    }

    /**
     * Writes the record format that loadProblem reads, replacing any file already at that index.
     * Lengths are byte counts from String.getBytes in the default charset. Errors are printed and
     * otherwise ignored, and the caller still counts the problem as added.
     */
    private void writeProblem( WorkspaceData in, int position )
    {
        File startDir = AppContextHolder.context.getDir( "workspace",
                Context.MODE_PRIVATE );
        File workDir = new File( startDir, workspaceName );
        File curFile = new File( workDir, Integer.toString( position ) );
        try
        {
            FileOutputStream fout = new FileOutputStream( curFile );
            DataOutputStream out = new DataOutputStream( fout );

            // Write out control parameters
            byte[] part = ( "\\digit_grouping_size=" + in.digitGroupingSize ).getBytes();
            // The control record goes first; loadProblem accepts it anywhere but finds it here.
            out.writeInt( part.length );
            out.write( part );

            byte[] name = in.name.getBytes();
            byte[] description = in.description.getBytes();
            out.writeInt( name.length );
            out.write( name );
            out.writeInt( description.length );
            out.write( description );
            // With no items, no item records are written, and loadProblem then gives items as
            // null.
            if ( in.items != null )
            {
                for ( int i = 0; i < in.items.length; ++i )
                {
                    byte[] item = in.items[i].getBytes();
                    out.writeInt( item.length );
                    out.write( item );
                }
            }
            out.close();
        }
        catch ( FileNotFoundException e )
        {
            System.out
                    .println( "WorkspaceIO::addProblem() FileNotFoundException "
                            + curFile.getAbsolutePath() );
        }
        catch ( IOException e1 )
        {
            System.out.println( "WorkspaceIO::addProblem() IOException" );
        }
    }

    /**
     * Moves the selected problems, listed by index in list, into one block at curPos, with the
     * other files closing up around it, and never changes the count. Example: with 5 files, list
     * {1,3}, curPos 2 and moveDown false, the first pass moves 1 to tmp1 and gives newCurPos 1.
     * The second pass moves 3 to tmp3 and 2 to 3. The last loop then puts tmp1 at 1 and tmp3 at 2,
     * giving the order 0,1,3,2,4.
     */
    final void reorderProblems( IntList list, int curPos, boolean moveDown )
    {
        int listSize = list.size();
        int listMax = listSize - 1;
        // An empty selection, or one that covers every problem, leaves the order as it is.
        if ( listSize == 0 || listSize == currentSize )
        {
            return;
        }

        File startDir = AppContextHolder.context.getDir( "workspace",
                Context.MODE_PRIVATE );
        File workDir = new File( startDir, workspaceName );

        // moveDown moves the split point one past curPos, so the block lands after the problem at
        // curPos instead of before it.
        if ( moveDown )
        {
            curPos++;
        }
        // Sorting lets both passes walk the selection in step with the file index: ascending above
        // curPos and descending below it.
        list.sort();

        // Move files above
        int curSelIndex = 0;
        int nextSelected = list.get( curSelIndex );
        for ( int i = 0; i < curPos; ++i )
        {
            String curName = Integer.toString( i );
            File oldFile = new File( workDir, curName );
            if ( nextSelected == i )
            {
                // The tmp prefix takes selected files out of the numeric names, freeing their
                // slots for the shifts.
                File newFile = new File( workDir, "tmp" + curName );
                oldFile.renameTo( newFile );
                ++curSelIndex;
                if ( curSelIndex >= listSize )
                {
                    // currentSize serves as a marker that no index below curPos can equal, so no
                    // more files are selected in this pass.
                    nextSelected = currentSize;
                }
                else
                {
                    nextSelected = list.get( curSelIndex );
                }

            }
            else if ( curSelIndex != 0 )
            {
                // Each unselected file above curPos moves toward 0 by the number of selected files
                // already taken out before it.
                File newFile = new File( workDir, Integer.toString( i
                        - curSelIndex ) );
                oldFile.renameTo( newFile );
            }
        }
        // The block of selected files starts here once the files above have closed up.
        int newCurPos = curPos - curSelIndex;

        // Move files below
        curSelIndex = listMax;
        // The second pass walks from the last file down to curPos, matching the selection from its
        // largest index.
        nextSelected = list.get( curSelIndex );
        for ( int i = currentSize - 1; i >= curPos; --i )
        {
            String curName = Integer.toString( i );
            File oldFile = new File( workDir, curName );
            if ( nextSelected == i )
            {
                File newFile = new File( workDir, "tmp" + curName );
                oldFile.renameTo( newFile );
                --curSelIndex;
                if ( curSelIndex < 0 )
                {
                    nextSelected = -1;
                }
                else
                {
                    nextSelected = list.get( curSelIndex );
                }
            }
            else if ( curSelIndex != listMax )
            {
                // listMax - curSelIndex counts the selected files already taken out below, so each
                // unselected file moves up by that many indices.
                File newFile = new File( workDir, Integer.toString( i
                        + listMax - curSelIndex ) );
                oldFile.renameTo( newFile );
            }
        }

        // Finally, move the selected files

        for ( int i = 0; i < listSize; ++i )
        {
            // The selected files return in ascending original order as one contiguous block
            // starting at newCurPos.
            String oldName = Integer.toString( list.get( i ) );
            String newName = Integer.toString( newCurPos + i );
            File oldFile = new File( workDir, "tmp" + oldName );
            File newFile = new File( workDir, newName );
            oldFile.renameTo( newFile );
        }
        // The counts are unchanged, so only the info file time is updated.
        touchInfoFile();
    }

    /**
     * Deletes file i and renames each higher file down by one in ascending order, then lowers the
     * count and rewrites info.xml. Example: with currentSize 4 and i 1, 1 is deleted, 2 becomes 1,
     * 3 becomes 2, and the size becomes 3.
     */
    public final void removeProblem( int i )
    {
        synchronized ( LOCK )
        {
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            File workDir = new File( startDir, workspaceName );
            File curFile = new File( workDir, Integer.toString( i ) );

            curFile.delete();
            for ( int index = i + 1; index < currentSize; ++index )
            {
                File file1 = new File( workDir, Integer.toString( index ) );
                File file2 = new File( workDir, Integer.toString( index - 1 ) );
                file1.renameTo( file2 );
            }
            --currentSize;
            writeInfo();
        }
    }

    /**
     * Deletes the files from the highest index down, lowering currentSize with each one, and then
     * writes info.xml with a size of 0.
     */
    public final void clearProblems()
    {
        synchronized ( LOCK )
        {
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            File workDir = new File( startDir, workspaceName );
            while ( currentSize > 0 )
            {
                --currentSize;
                File curFile = new File( workDir, Integer.toString( currentSize ) );
                curFile.delete();
            }
            writeInfo();
        }
    }

    static String[] listMcwFiles()
    {
        return ArchiveUtils.listSavedNames( ".mcw" );
    }

    /**
     * Zips every file in the workspace directory, info.xml included, into an archive named after
     * the workspace with the .mcw suffix; it returns whatever ArchiveUtils.zipToFolder returns.
     */
    final String exportToMcw()
    {
        synchronized ( LOCK )
        {
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            File curDir = new File( startDir, workspaceName );
            String[] filenames = curDir.list();
            File[] toArchive = new File[filenames.length];
            for ( int i = 0; i < filenames.length; ++i )
            {
                toArchive[i] = new File( curDir, filenames[i] );
            }
            return ArchiveUtils.zipToFolder( toArchive, workspaceName + ".mcw" );
        }
    }

    /**
     * Rebuilds the workspace directory named zipname from the archive zipname.mcw. A workspace of
     * that name is deleted first, and if the restore fails the new directory is removed again.
     */
    static boolean importWorkspace( String zipname )
    {
        synchronized ( LOCK )
        {
            File startDir = AppContextHolder.context.getDir( "workspace",
                    Context.MODE_PRIVATE );
            File curDir = new File( startDir, zipname );
            if ( curDir.exists() )
            {
                WorkspaceIO.deleteDir( zipname );
            }
            curDir.mkdirs();
            boolean result = ArchiveUtils.restoreZip( curDir, zipname + ".mcw" );
            if ( !result )
            {
                WorkspaceIO.deleteDir( zipname );
            }
            return result;
        }
    }

    /**
     * Checks for and converts old calc solution files. Only needs to be called
     * once. Once this function has been called all files it could convert will
     * have been deleted.
     */
    public static void migrateLegacy( Context cont )
    {
        synchronized ( LOCK )
        {
            WorkspaceIO workspace = new WorkspaceIO( "default" );
            int i;
            // Copies Solution0, Solution1 and so on from the files directory into the default
            // workspace as 0, 1 and so on, deleting each original after copying. It stops at the
            // first missing number, so i ends as the number of files copied.
            for ( i = 0;; ++i )
            {
                File startDir = cont.getFilesDir();
                String fileName = "Solution" + i;
                File oldSoln = new File( startDir, fileName );
                if ( !oldSoln.exists() )
                {
                    break;
                }
                startDir = cont.getDir( "workspace", Context.MODE_PRIVATE );
                File wspDir = new File( startDir, "default" );
                File newFile = new File( wspDir, Integer.toString( i ) );

                FileOps.copyFile( oldSoln, newFile );

                oldSoln.delete();
            }

            // Load current calc state
            SharedPreferences prefs = cont.getSharedPreferences(
                    "EngineMemPref", 0 );
            // The legacy memories and functions come from the old engine preferences, with "0"
            // where a value is absent.
            workspace.memories[0] = prefs.getString( "mem1", "0" );
            workspace.memories[1] = prefs.getString( "mem2", "0" );
            workspace.memories[2] = prefs.getString( "mem3", "0" );
            workspace.memories[3] = prefs.getString( "mem4", "0" );
            workspace.userFuncs[0] = prefs.getString( "f", "0" );
            workspace.userFuncs[1] = prefs.getString( "g", "0" );
            workspace.userFuncs[2] = prefs.getString( "h", "0" );

            // currentSize is replaced by the number copied, so decodeAll converts exactly those
            // files.
            workspace.currentSize = i;
            // The copied files hold the old encoding: decodeAll converts them, then writes the info.
            workspace.decodeAll();
        }
    }

    public final String getName()
    {
        return workspaceName;
    }

    public final int getMaxSize()
    {
        return maxSize;
    }

    /**
     * Removes problems from the end until at most size remain, with each removal rewriting
     * info.xml, then stores the new limit. Example: with currentSize 25 and size 20, problems 24
     * down to 20 are removed.
     */
    public final void setMaxSize( int size )
    {
        if ( currentSize > size )
        {
            int i = currentSize;
            while ( i > size )
            {
                removeProblem( i - 1 );
                --i;
            }
        }
        maxSize = size;
        writeInfo();
    }

    public final int getCurrentSize()
    {
        return currentSize;
    }

    /**
     * Reads the engine's four memories and f, g, h with base 10 set, then sets the engine back to
     * the given base and rewrites info.xml.
     */
    public final void saveFromCalc( int base )
    {
        CalcEngIface.setBase( 10 );
        for ( int i = 0; i < 4; ++i )
        {
            // Engine memories are numbered 1 to 4 and stored in slots 0 to 3.
            memories[i] = CalcEngIface.getMem( i + 1 );
        }
        userFuncs[0] = CalcEngIface.getF();
        userFuncs[1] = CalcEngIface.getG();
        userFuncs[2] = CalcEngIface.getH();
        writeInfo();
        CalcEngIface.setBase( base );
    }

    /**
     * Evaluates the stored strings with base 10 and integer-only mode off, then applies the
     * caller's base and intOnly.
     */
    public final void restoreToCalc( int base, boolean intOnly )
    {
        CalcEngIface.setBase( 10 );
        CalcEngIface.setIntOnly( false );
        // Each stored string, such as "M1=0" or "f()=0", is evaluated as an assignment.
        for ( String curF : memories )
        {
            CalcEngIface.doCalc( curF );
        }
        for ( String curF : userFuncs )
        {
            CalcEngIface.doCalc( curF );
        }
        CalcEngIface.setBase( base );
        CalcEngIface.setIntOnly( intOnly );
    }

    /**
     * The f, g and h definitions, at indices 0 to 2.
     */
    private String[] userFuncs;
    /**
     * Four memory assignment strings, at indices 0 to 3 for M1 to M4.
     */
    private String[] memories;
    private String workspaceName;
    /**
     * currentSize is the number of problem files, named 0 to currentSize-1; insertProblem refuses
     * to go past maxSize.
     */
    private int currentSize, maxSize;
    /**
     * A static monitor shared across all instances; being public, it lets other classes
     * synchronize on it as well.
     */
    public static final Object LOCK = new Object();

    // Converts the problem files from the format used in version 0
    private void decodeAll()
    {
        // One object is reused for every file. A file that cannot be read is left as it is, and
        // the next load makes a new object.
        WorkspaceData data = new WorkspaceData();
        // Each file is loaded with its items, its text is converted by DisplayConverter.toDisplay,
        // and it is written back at the same index.
        for ( int i = 0; i < currentSize; ++i )
        {
            data = loadProblem( i, true, data );
            if ( data == null )
            {
                continue;
            }
            try
            {
                // A field that fails to convert is blanked instead of stopping the migration; for
                // items, one failure drops them all.
                data.name = DisplayConverter.toDisplay( data.name );
            }
            catch ( Exception e )
            {
                data.name = "";
            }
            try
            {
                data.description = DisplayConverter.toDisplay( data.description );
            }
            catch ( Exception e )
            {
                data.description = "";
            }
            if ( data.items != null )
            {
                try
                {
                    for ( int item = 0, numItems = data.items.length; item < numItems; ++item )
                    {
                        data.items[item] = DisplayConverter.toDisplay( data.items[item] );
                    }
                }
                catch ( Exception e )
                {
                    data.items = null;
                }
            }
            writeProblem( data, i );
        }
        // Rewrites info.xml, which also records version 1, so this conversion does not run again
        // on the next read.
        writeInfo();
    }

}
