/*
 * Splits a packed header int into type (bits 0–7), object, attributes and tag flags (bits 8–10)
 * and gp (bits 12–27); for example, 0x20E gives type 14 with attributes set.
 */
package net.ralsania.jrdata.reader;

final class SExpTypeInfo {

    int type;

    boolean object;

    boolean attributes;

    boolean tag;

    int gp;

    int attributesData;

    int tagData;

    int ref;


    static SExpTypeInfo decode(int sexptype) {
        SExpTypeInfo info = new SExpTypeInfo();
        info.type = sexptype & 0xFF;
        info.object = ((sexptype >> 8) & 0x1) != 0;
        info.attributes = ((sexptype >> 9) & 0x1) != 0;
        info.tag = ((sexptype >> 10) & 0x1) != 0;
        info.gp = (sexptype >> 12) & 0xFFFF;
        return info;
    }
}
