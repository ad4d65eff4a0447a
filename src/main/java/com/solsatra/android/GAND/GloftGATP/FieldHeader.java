package com.solsatra.android.GAND.GloftGATP;

/** The type of a value in the stream and the width in bytes of the fixed part that follows it. */
final class FieldHeader
{
    int type;
    int size;
}
