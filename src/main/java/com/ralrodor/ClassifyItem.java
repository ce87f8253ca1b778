/*
 * Holds one entry of a classification list: a word book backed by the file at path, or another
 * type, with display flags, a rank and a timestamp. Dates come from the file's modification time
 * for word books and from the stored timestamp otherwise, and the text setters parse their input
 * while swallowing bad values.
 */
package com.ralrodor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ClassifyItem
{
    ClassifyType type;
    String name;
    String summary;
    String path;
    long timestamp;
    int rank;
    boolean checked;
    boolean visible;
    boolean pendingDelete;
    boolean selected;

    /**
     * Starts visible, unchecked, unranked and with no timestamp; type stays null until it is set.
     */
    ClassifyItem(String newName)
    {
        name = newName;
        summary = null;
        path = null;
        timestamp = 0;
        rank = 0;
        checked = false;
        visible = true;
        pendingDelete = false;
    }

    ClassifyItem copy()
    {
        ClassifyItem copy = new ClassifyItem(this.name);
        copy.summary = this.summary;
        copy.path = this.path;
        copy.timestamp = this.timestamp;
        copy.rank = this.rank;
        copy.checked = this.checked;
        copy.visible = this.visible;
        copy.pendingDelete = this.pendingDelete;
        copy.type = this.type;
        return(copy);
    }

    String getShortDate()
    {
        String out = "";
        try
        {
            // Word books take their date from the file, and a missing file gives 0 from
            // lastModified, so the result stays empty. A null path throws, the exception is
            // swallowed, and the result is also empty.
            long stamp = (type == ClassifyType.eWordBook) ? new File(path).lastModified() : timestamp;
            if (stamp > 0)
            {
                // Example: a stamp for March 5 gives 03/05, in the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
                out = sdf.format(stamp);
            }
        }
        catch (Exception e) {}
        return(out);
    }

    String getFullDate()
    {
        String out = "";
        try
        {
            long stamp = (type == ClassifyType.eWordBook) ? new File(path).lastModified() : timestamp;
            if (stamp > 0)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                out = sdf.format(stamp);
            }
        }
        catch (Exception e) {}
        return(out);
    }

    int getRank()
    {
        return(rank);
    }

    void setTimestamp(String date)
    {
        try
        {
            // Parsed in the default time zone; text that cannot be parsed leaves the old timestamp
            // in place.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date input = sdf.parse(date);
            timestamp = input.getTime();
        }
        catch (Exception e) {}
    }

    void setType(String label)
    {
        // An unmatched label falls back to eAuto, so this method never leaves the type null; label
        // itself must not be null.
        ClassifyType out = ClassifyType.eAuto;
        for (ClassifyType type : ClassifyType.values())
        {
            if (label.equals(type.getLabel()))
            {
                out = type;
                break;
            }
        }
        type = out;
    }

    void setRank(int newRank)
    {
        rank = newRank;
    }

    void setRankText(String newRank)
    {
        try
        {
            // Any non-numeric text, such as "3a", resets the rank to 0.
            rank = Integer.valueOf(newRank);
        }
        catch (Exception e)
        {
            rank = 0;
        }
    }
}
