/*
 * Holds the integer codes for the kinds of serialized objects, which are compared against the type
 * byte that SExpTypeInfo.decode takes from a header. Ordinary kinds use codes 0 to 25 and 99. The
 * pseudo codes run downward from 255 to 238, so every value here fits in that single byte.
 */
package net.ralsania.jrdata.reader;

final class SExpType {

    static final int NIL = 0;

    static final int SYMBOL = 1;

    static final int PAIRLIST = 2;

    static final int CLOSURE = 3;

    static final int ENVIRONMENT = 4;

    static final int PROMISE = 5;

    static final int LANGUAGE_OBJECT = 6;

    static final int SPECIAL_FUNCTION = 7;

    static final int BUILTIN_FUNCTION = 8;

    static final int CHARACTER_STRING = 9;

    static final int LOGICAL_VECTOR = 10;

    /**
     * No constant is defined for codes 11 and 12, so the numbering jumps from 10 to 13.
     */
    static final int INTEGER_VECTOR = 13;

    static final int REAL_VECTOR = 14;

    static final int COMPLEX_VECTOR = 15;

    static final int CHARACTER_VECTOR = 16;

    static final int DOT_DOT_DOT = 17;

    static final int ANY = 18;

    static final int GENERIC_VECTOR = 19;

    static final int EXPRESSION_VECTOR = 20;

    static final int BYTE_CODE = 21;

    static final int EXTERNAL_POINTER = 22;

    static final int WEAK_REFERENCE = 23;

    static final int RAW_VECTOR = 24;

    static final int S4_CLASS = 25;

    static final int FUN = 99;


    /**
     * From here on the codes count downward from 255, the top of the byte range, well clear of the
     * ordinary codes.
     */
    static final int PSEUDO_REF = 255;

    static final int PSEUDO_NIL = 254;

    static final int PSEUDO_GLOBAL_ENVIRONMENT = 253;

    static final int PSEUDO_UNBOUND_VALUE = 252;

    static final int PSEUDO_MISSING_ARGUMENT = 251;

    static final int PSEUDO_BASE_NAMESPACE = 250;

    static final int PSEUDO_NAMESPACE = 249;

    static final int PSEUDO_PACKAGE = 248;

    static final int PSEUDO_PERSIST = 247;

    static final int PSEUDO_CLASS_REF = 246;

    static final int PSEUDO_GENERIC_REF = 245;

    static final int PSEUDO_BYTE_CODE_REP_DEF = 244;

    static final int PSEUDO_BYTE_CODE_REP_REF = 243;

    static final int PSEUDO_EMPTY_ENVIRONMENT = 242;

    static final int PSEUDO_BASE_ENVIRONMENT = 241;


    static final int LANGUAGE_OBJECT_ATTR = 240;

    static final int PAIRLIST_ATTR = 239;

    static final int PSEUDO_ALTREP = 238;


    /**
     * The private constructor makes this a holder of constants that cannot be instantiated.
     */
    private SExpType() {
    }
}
