/*
 * Reads and updates the user's classification files, where each file lists items and folder items
 * point at further files through their path. Book lookup walks these files breadth-first, starting
 * from user_classify.xml under the root path. It caches the visible book names and paths in static
 * lists that every instance shares until clearCache drops them. Other methods add a book through
 * ClassifyStorage, import names from a serialized legacy list, and delete book files marked for
 * deletion.
 */
package com.ralrodor;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import app.dict.AppUtils;


public class ClassifyStore
{
    private static ArrayList<String> bookNames;
    private static ArrayList<String> bookPaths;
    private static boolean hasFile;

    /**
     * Call this after the files change, so the next getBookNames rebuilds the static name and path
     * lists.
     */
    static void clearCache()
    {
        bookNames = null;
        bookPaths = null;
    }

    public void addBook(String name, File path)
    {
        boolean hasFile = true;
        List<ClassifyItem> output = ClassifyStorage.loadItems();
        // When loadItems returns null, the storage is pointed at a new user_classify.xml and
        // committed after the item is saved; otherwise only saveItem runs.
        if (output == null)
        {
            hasFile = false;
            ClassifyStorage.setFile(new File(AppUtils.initRootPath(null, true), "user_classify.xml"));
        }
        ClassifyItem item = new ClassifyItem(name);
        item.path = path.getAbsolutePath();
        item.type = ClassifyType.eWordBook;
        ClassifyStorage.saveItem(item);
        if (!hasFile)
        {
            ClassifyStorage.commit();
        }
    }

    /**
     * Visits the root file and then each folder marked pendingDelete, queued in the order found,
     * and deletes the file of every marked book that exists; unmarked folders are not entered.
     */
    public void deleteMarked()
    {
        List<ClassifyItem> temp;
        List<ClassifyItem> backup = new ArrayList<ClassifyItem>();
        File file = new File(AppUtils.initRootPath(null, true), "user_classify.xml");
        boolean hasMore;
        do
        {
            ClassifyStorage storage = new ClassifyStorage();
            temp = storage.readItems(file);
            hasMore = (temp != null && temp.size() > 0);
            if (hasMore)
            {
                for (ClassifyItem item : temp)
                {
                    if (item.pendingDelete)
                    {
                        if (item.type == ClassifyType.eWordFolder)
                        {
                            backup.add(item);
                        }
                        else if (item.type == ClassifyType.eWordBook)
                        {
                            File bookFile = new File(item.path);
                            if (bookFile.exists())
                            {
                                bookFile.delete();
                            }
                        }
                    }
                }
            }
            // Takes the next queued folder's path as the file to read, and ends the loop when the
            // queue is empty.
            file = (backup.size() > 0) ? new File(backup.remove(0).path) : null;
        }
        while (file != null);
    }

    public boolean importBooks()
    {
        // Returns false without writing when the legacy list is missing or empty. Otherwise each
        // name becomes a word book whose path is that name inside the user classify directory, and
        // the whole list is written to user_classify.xml.
        ArrayList<String> list = loadLegacyList();
        if (list.size() == 0) return false;
        String rootPath = AppUtils.getUserClassifyDir(null, false);
        ClassifyItem item;
        List<ClassifyItem> output = new ArrayList<ClassifyItem>();
        for (int i = 0; i < list.size(); ++i)
        {
            item = new ClassifyItem(list.get(i));
            item.path = new File(rootPath, item.name).getAbsolutePath();
            item.type = ClassifyType.eWordBook;
            output.add(item);
        }
        File file = new File(AppUtils.initRootPath(null, true), "user_classify.xml");
        ClassifyStorage storage = new ClassifyStorage();
        storage.writeItems(file, output);
        return true;
    }

    public File getBookFile(int index)
    {
        // Relies on getBookNames having filled bookPaths; indices match bookNames, so the -1 from
        // a failed indexOf returns null.
        if (index >= 0 && index < bookPaths.size())
        {
            return new File(bookPaths.get(index));
        }
        return(null);
    }

    public File getBookFileByName(String name)
    {
        if (name != null)
        {
            return(getBookFile(bookNames.indexOf(name)));
        }
        return(null);
    }

    public boolean hasClassifyFile()
    {
        // Only a positive result is kept in the static flag; while the file is absent, each call
        // checks the disk again.
        if (hasFile)
        {
            return(true);
        }
        File file = new File(AppUtils.initRootPath(null, false), "user_classify.xml");
        hasFile = file.exists();
        return(hasFile);
    }

    public ArrayList<String> loadLegacyList()
    {
        // Reads a Java-serialized ArrayList of strings from user_classify.rc; a missing root path,
        // a missing file or any read error yields an empty list, never null.
        ArrayList<String> dictList = null;
        try
        {
            String path = AppUtils.initRootPath(null, false);
            if (path != null)
            {
                File file = new File(path, "user_classify.rc");
                if (file.exists())
                {
                    FileInputStream fis = new FileInputStream(file);
                    try
                    {
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        dictList = (ArrayList<String>) ois.readObject();
                        ois.close();
                    }
                    finally
                    {
                        fis.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return(dictList == null ? new ArrayList<String>() : dictList);
    }

    public ArrayList<String> getBookNames()
    {
        // Returns the cached list itself, so callers share the static cache and can alter it.
        if (bookNames != null)
        {
            return(bookNames);
        }
        bookNames = new ArrayList<String>();
        bookPaths = new ArrayList<String>();
        List<ClassifyItem> temp;
        List<ClassifyItem> backup = new ArrayList<ClassifyItem>();
        File file = new File(AppUtils.initRootPath(null, true), "user_classify.xml");
        boolean hasMore;
        // Breadth-first walk: each file's visible word books are appended and its visible folders
        // are queued. The walk stops when the queue empties or after a file that brings the count
        // to 200 or more, so the list can exceed 200.
        do
        {
            ClassifyStorage storage = new ClassifyStorage();
            temp = storage.readItems(file);
            hasMore = (temp != null && temp.size() > 0);
            if (hasMore)
            {
                for (ClassifyItem item : temp)
                {
                    if (item.visible)
                    {
                        if (item.type == ClassifyType.eWordFolder)
                        {
                            backup.add(item);
                        }
                        else if (item.type == ClassifyType.eWordBook)
                        {
                            bookNames.add(item.name);
                            bookPaths.add(item.path);
                        }
                    }
                }
            }
            file = (backup.size() > 0) ? new File(backup.remove(0).path) : null;
        }
        while (file != null && bookNames.size() < 200);
        return(bookNames);
    }
}
