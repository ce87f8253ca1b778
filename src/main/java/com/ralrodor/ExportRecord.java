/*
 * Holds a key, a value and a flag; appendTo writes them as key','value','T or F, with no enclosing
 * quotes at either end.
 */
package com.ralrodor;

public class ExportRecord
{
    String key, value;
    boolean flagged;

    ExportRecord(String newKey, String newValue, boolean newFlag)
    {
        key = newKey;
        value = newValue;
        flagged = newFlag;
    }

    void appendTo(StringBuilder builder)
    {
        builder.append(key);
        builder.append("','");
        builder.append(value);
        builder.append("','");
        builder.append((flagged) ? 'T' : 'F');
    }
}
