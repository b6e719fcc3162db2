package app.form.logic;

/**
 * Channel codes for keys in a serialized template or field record; each is the ASCII value of the
 * letter beside it.
 */
public interface Marker
{
    byte TEXT_FIELD_INDEX = 102; //f
    byte TEXT_NAMES = 110; //n
    byte TEXT_PROPERTIES = 111; //o
    byte TEXT_KEYS = 107; //k
    byte TEXT_TEMPLATES = 116; //t
    byte TEXT_SEPARATOR = 93; //] (start of an embedded field list)
    byte TEXT_TITLE = 0x61; //a
    byte TEXT_FLAG = 0x70; //p
    byte TEXT_REQUIRED = 0x75; //u
    byte TEXT_TERMS_URL = 0x62;//b
}
