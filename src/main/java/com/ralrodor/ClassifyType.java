/*
 * Three registry item kinds, each with the label writeItems stores as the type attribute.
 */
package com.ralrodor;

enum ClassifyType
{
    eAuto("auto"),
    eWordBook("book"),
    eWordFolder("folder");

    private final String label;

    ClassifyType(String newLabel)
    {
        label = newLabel;
    }

    String getLabel()
    {
        return(label);
    }
}
