/*
 * Numeric row types that double as items: each constant is an expandable, non-searchable header
 * whose id is derived from its code. Several constants share a code. Equality is by identity,
 * while ids and the isX checks use only the code, so such constants are distinct objects that
 * still count as the same item and type. isKnown scans the public constants reflectively to tell
 * whether a code has one.
 */
package app.library.tree;

public class ItemType implements Item {

  /**
   * Codes are set explicitly rather than by position, so reordering these lines changes no value.
   */
  static final public ItemType TYPE_SYNC = new ItemType(1);
  static final public ItemType TYPE_MODIFIED = new ItemType(2);
  static final public ItemType TYPE_NEW = new ItemType(3);
  static final public ItemType TYPE_DELETED = new ItemType(4);
  static final public ItemType TYPE_IMPORTED = new ItemType(5);
  static final public ItemType TYPE_PUC = new ItemType(6);
  static final public ItemType TYPE_CONFLICT = new ItemType(7);
  static final public ItemType TYPE_DUPLICATE = new ItemType(8);
  static final public ItemType TYPE_LINKNEEDED = new ItemType(9);
  static final public ItemType TYPE_REMOTE_UNLINKED = new ItemType(11);
  static final public ItemType TYPE_CATEGORIES = new ItemType(30);
  static final public ItemType TYPE_SOURCES = new ItemType(61);
  static final public ItemType TYPE_AVAILABLE_CUSTODIANS = new ItemType(31);
  static final public ItemType TYPE_K2_T = new ItemType(32);
  static final public ItemType TYPE_K2_T_MODIFIED = new ItemType(64);
  static final public ItemType TYPE_K2_E = new ItemType(35);
  static final public ItemType TYPE_K2_R = new ItemType(36);
  static final public ItemType TYPE_K2_A = new ItemType(37);
  static final public ItemType TYPE_PICKER_CATEGORY = new ItemType(51);
  static final public ItemType TYPE_YEAR = new ItemType(12);
  static final public ItemType TYPE_MONTH = new ItemType(13);
  static final public ItemType TYPE_GROUP = new ItemType(14);
  static final public ItemType TYPE_DATE = new ItemType(15);
  static final public ItemType TYPE_TIME = new ItemType(16);
  static final public ItemType TYPE_YEAR_OVERVIEW = new ItemType(17);
  static final public ItemType TYPE_GROUP_OVERVIEW = new ItemType(18);
  static final public ItemType PEOPLE_LOCATION_ITEM = new ItemType(19);
  static final public ItemType PEOPLE_DATE_ITEM = new ItemType(20);
  static final public ItemType TYPE_CATEGORY = new ItemType(21);
  static final public ItemType TYPE_PERSON = new ItemType(22);
  static final public ItemType TYPE_SHARERS = new ItemType(23);
  static final public ItemType TYPE_SHARERS_EDIT = new ItemType(24);
  static final public ItemType TYPE_SCHEDULE = new ItemType(25);
  static final public ItemType TYPE_SCHEDULE_EDIT = new ItemType(26);
  static final public ItemType TYPE_SHARABLE = new ItemType(65);
  static final public ItemType TYPE_CAPTURE = new ItemType(27);
  static final public ItemType TYPE_EXPORT = new ItemType(29);
  /**
   * Same code as TYPE_PERSON, so both give the same id from getItemId and an ItemSet holds only
   * one of them.
   */
  static final public ItemType TYPE_PHOTO = new ItemType(22);
  static final public ItemType TYPE_KEYWRAP = new ItemType(33);
  static final public ItemType TYPE_VIDEO = new ItemType(38);
  static final public ItemType TYPE_VIDEO_CAPTURE = new ItemType(39);
  static final public ItemType TYPE_VIDEO_TEST = new ItemType(40);
  static final public ItemType TYPE_CHART_TOTAL = new ItemType(41);
  static final public ItemType HEADER_ITEM = new ItemType(42);
  static final public ItemType TYPE_DELETE_ALL = new ItemType(43);
  static final public ItemType TYPE_PICKER_BACK = new ItemType(45);
  static final public ItemType TYPE_DUMP = new ItemType(46);
  static final public ItemType TYPE_MULTI_IMPORT_PENDING = new ItemType(50);
  static final public ItemType TYPE_SYNC_START = new ItemType(47);
  static final public ItemType TYPE_CLEAR_DUP = new ItemType(52);
  static final public ItemType TYPE_DETERMINE_CONFIRMED = new ItemType(54);
  static final public ItemType TYPE_REPAIR_CACHE = new ItemType(55);
  static final public ItemType TYPE_VALIDATE_SHARE = new ItemType(56);
  static final public ItemType TYPE_UPLOAD_GEXFS = new ItemType(58);
  static final public ItemType TYPE_UPLOAD_RDF = new ItemType(59);
  static final public ItemType TYPE_CAST = new ItemType(60);
  static final public ItemType TYPE_SYNC_DOWNLOAD = new ItemType(62);
  static final public ItemType TYPE_SYNC_UPLOAD = new ItemType(63);
  static final public ItemType TYPE_CONFIRM_DUPLICATES = new ItemType(66);
  static final public ItemType TYPE_REPAIR_CACHE_ENTRIES = new ItemType(67);
  static final public ItemType TYPE_CHECK_UPLOADS = new ItemType(68);
  static final public ItemType TYPE_REPAIR_LINKED_MEDIA_IDS = new ItemType(69);
  /**
   * The same codes as above under the names the row lists use: the contact info rows, the
   * settings entries, and the bare TYPE_n form.
   */
  static final public ItemType GAP = new ItemType(3);
  static final public ItemType HEADER = new ItemType(4);
  static final public ItemType MEDIA_STRIP = new ItemType(7);
  static final public ItemType SUB_HEAD = new ItemType(8);
  static final public ItemType MEDIA_SECTION = new ItemType(21);
  static final public ItemType MUTE = new ItemType(30);
  static final public ItemType LINE = new ItemType(43);
  /**
   * An alias: DIVIDER is the very object LINE, unlike the other repeated codes, which are separate
   * instances.
   */
  static final public ItemType DIVIDER = LINE;
  static final public ItemType SETTINGS_PRIVACY = new ItemType(23);
  static final public ItemType SETTINGS_CHATS = new ItemType(24);
  static final public ItemType SETTINGS_NOTIFICATIONS = new ItemType(25);
  static final public ItemType SETTINGS_HELP = new ItemType(26);
  static final public ItemType SETTINGS_ACCOUNT = new ItemType(27);
  static final public ItemType SETTINGS_WEB = new ItemType(65);
  /**
   * Each TYPE_n carries code n, repeating a constant above under a second object.
   */
  static final public ItemType TYPE_1 = new ItemType(1);
  static final public ItemType TYPE_3 = new ItemType(3);
  static final public ItemType TYPE_8 = new ItemType(8);
  static final public ItemType TYPE_9 = new ItemType(9);
  static final public ItemType TYPE_12 = new ItemType(12);
  static final public ItemType TYPE_13 = new ItemType(13);
  static final public ItemType TYPE_17 = new ItemType(17);
  static final public ItemType TYPE_33 = new ItemType(33);
  static final public ItemType TYPE_35 = new ItemType(35);
  static final public ItemType TYPE_37 = new ItemType(37);
  static final public ItemType TYPE_43 = new ItemType(43);
  static final public ItemType TYPE_58 = new ItemType(58);
  static final public ItemType TYPE_62 = new ItemType(62);
  static final public ItemType TYPE_63 = new ItemType(63);
  /**
   * The sections and rows of the contact and chat pickers: phone contacts, contacts and channels,
   * the permission prompt, the invite and add-contact actions and the recent chats.
   */
  static final public ItemType PHONE_DIRECTORY = new ItemType(12);
  static final public ItemType CONTACTS = new ItemType(13);
  static final public ItemType CHANNELS = new ItemType(15);
  static final public ItemType PERMISSION = new ItemType(8);
  static final public ItemType INVITE = new ItemType(36);
  static final public ItemType RECENT = new ItemType(38);
  static final public ItemType ADD_CONTACT = new ItemType(64);
  /**
   * Public and mutable. Changing it changes getItemId and every isX answer for that instance,
   * including the shared constants.
   */
  public int code;

  /**
   * Any int is accepted; a code with no constant is detected only by isKnown.
   */
  public ItemType(int code) {
    this.code = code;
  }

  /**
   * These tests compare the code only, so any instance with that code passes, including headers
   * FilterNode builds by copying a code.
   */
  public boolean isType64() {
    return code == 64;
  }

  public boolean isType32() {
    return code == 32;
  }

  public boolean isType31() {
    return code == 31;
  }

  public boolean isType36() {
    return code == 36;
  }

  public boolean isType3() {
    return code == 3;
  }

  public boolean isType37() {
    return code == 37;
  }

  public boolean isType43() {
    return code == 43;
  }

  /**
   * Example: code 22 gives Long.MAX_VALUE - 22, the same for TYPE_PERSON and TYPE_PHOTO.
   */
  @Override
  public long getItemId() {
    return ItemIds.idFromInt(code);
  }

  public boolean isType4() {
    return code == 4;
  }

  public boolean isType12() {
    return code == 12;
  }

  public boolean isType38() {
    return code == 38;
  }

  public boolean isType15() {
    return code == 15;
  }

  public boolean isType13() {
    return code == 13;
  }

  public boolean isType8() {
    return code == 8;
  }

  /**
   * Picker sections and rows by code: 12 phone contacts, 13 contacts, 15 channels, 38 recent
   * chats, 8 the permission prompt, 36 invite.
   */
  public boolean isPhoneDirectory() {
    return code == 12;
  }

  public boolean isContacts() {
    return code == 13;
  }

  public boolean isChannels() {
    return code == 15;
  }

  public boolean isRecent() {
    return code == 38;
  }

  /**
   * Same test as isType8 under another name.
   */
  public boolean isPermissionPrompt() {
    return code == 8;
  }

  public boolean isInvite() {
    return code == 36;
  }

  /**
   * True when one of the constants above has this code.
   */
  public boolean isKnown() {
    // getFields lists all public fields, including the int field code. The type check runs first,
    // so get(null) is only reached for the static ItemType constants. The scan repeats on every
    // call, so its cost grows with the number of constants.
    for (java.lang.reflect.Field field : ItemType.class.getFields()) {
      try {
        if (field.getType() == ItemType.class && ((ItemType) field.get(null)).code == code) {
          return true;
        }
      } catch (IllegalAccessException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * A section of an unknown type is not drawn: its holder keeps what it showed before.
   */
  public void skip() {
  }

  @Override
  public boolean isHeader() {
    // Reports false even though ExpandableNode uses these as its header item.
    return false;
  }

  @Override
  public boolean isCurrent() {
    return false;
  }

  @Override
  public boolean isExpandable() {
    // Every instance is expandable, so FilterNode treats each one as a group header and looks up
    // its ExpandableNode.
    return true;
  }

  @Override
  public boolean isSearchable() {
    // Non-searchable and not a SourcedItem, so ItemSet.toSources throws ClassCastException on it.
    return false;
  }

}
