/*
 * Keeps one registry open at a time in two static fields. setFile parses the file into a list,
 * saveItem appends to it, and commit writes the list back and closes the registry. readItems maps
 * each item element's attributes onto a ClassifyItem and returns null for a missing file or any
 * parse failure. writeItems serializes the list under a classify root element. setFile must come
 * first, since openItems is null before it and again after commit.
 */
package com.ralrodor;

import android.util.Xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads and writes a word-book registry file such as user_classify.xml: one item element per book
 * or folder. The static list is the registry that is open for editing; commit writes it back.
 */
class ClassifyStorage
{
    /**
     * Null before setFile, after commit, and after a file that exists but could not be parsed;
     * commit writes nothing while it is null.
     */
    private static File openFile;
    private static List<ClassifyItem> openItems;

    static List<ClassifyItem> loadItems()
    {
        return(openItems);
    }

    static void setFile(File file)
    {
        openFile = file;
        openItems = new ClassifyStorage().readItems(file);
        // A file that exists but fails to parse drops openFile, so commit won't overwrite it with
        // the new empty list. A file that does not exist yet keeps openFile, so commit creates it.
        if (openItems == null)
        {
            if (file != null && file.exists())
            {
                openFile = null;
            }
            openItems = new ArrayList<ClassifyItem>();
        }
    }

    static void saveItem(ClassifyItem item)
    {
        openItems.add(item);
    }

    static void commit()
    {
        if (openFile != null)
        {
            new ClassifyStorage().writeItems(openFile, openItems);
        }
        // Both fields are cleared even when nothing was written, closing the registry until the
        // next setFile.
        openFile = null;
        openItems = null;
    }

    List<ClassifyItem> readItems(File file)
    {
        if (file == null || !file.exists())
        {
            return(null);
        }
        List<ClassifyItem> items = new ArrayList<ClassifyItem>();
        try
        {
            // getElementsByTagName finds item elements at any depth, in document order.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); ++i)
            {
                Element node = (Element) nodes.item(i);
                ClassifyItem item = new ClassifyItem(node.getAttribute("name"));
                item.setType(node.getAttribute("type"));
                item.path = node.getAttribute("path");
                // DOM getAttribute returns an empty string for an absent attribute, so
                // hasAttribute keeps a missing summary as null, the same case in which writeItems
                // leaves the attribute out.
                item.summary = node.hasAttribute("summary") ? node.getAttribute("summary") : null;
                item.setTimestamp(node.getAttribute("date"));
                item.setRankText(node.getAttribute("rank"));
                // A missing attribute gives a visible item not marked for deletion: visible is
                // false only for exactly "false", delete true only for exactly "true".
                item.visible = !"false".equals(node.getAttribute("visible"));
                item.pendingDelete = "true".equals(node.getAttribute("delete"));
                items.add(item);
            }
        }
        catch (Exception e)
        {
            // Any failure discards the items already read, so callers see all items or null.
            return(null);
        }
        return(items);
    }

    void writeItems(File file, List<ClassifyItem> items)
    {
        // Opening the stream truncates the file before any item is written.
        try (OutputStream out = new FileOutputStream(file))
        {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "classify");
            for (ClassifyItem item : items)
            {
                xml.startTag(null, "item");
                xml.attribute(null, "type", item.type.getLabel());
                xml.attribute(null, "name", item.name);
                xml.attribute(null, "path", item.path);
                if (item.summary != null)
                {
                    xml.attribute(null, "summary", item.summary);
                }
                // date is written only for a positive timestamp.
                if (item.timestamp > 0)
                {
                    xml.attribute(null, "date", item.getFullDate());
                }
                xml.attribute(null, "rank", String.valueOf(item.getRank()));
                xml.attribute(null, "visible", String.valueOf(item.visible));
                xml.attribute(null, "delete", String.valueOf(item.pendingDelete));
                xml.endTag(null, "item");
            }
            xml.endTag(null, "classify");
            xml.endDocument();
        }
        catch (Exception e)
        {
        }
        // Runs after every write attempt, whether it succeeded or threw.
        ClassifyStore.clearCache();
    }
}
