/*
 * The two file kinds: a workspace or one serialized object.
 */
package net.ralsania.jrdata.model;

public enum RDataFileFormat {
    WORKSPACE,
    SINGLE_OBJECT
}
