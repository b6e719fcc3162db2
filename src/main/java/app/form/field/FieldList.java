/*
 * Holds an ordered array of form fields and writes the ones that qualify as labelled lines of
 * coloured text. The array is rebuilt from a stream of saved strings, or grown one field at a time
 * through createField and addField. Both builders map a type code to a concrete BaseField
 * subclass, and unknown codes fall back to ChoiceField. Three lookup maps (by type, by label and
 * by context value) are filled lazily from the array on first use and then reused. renderFields
 * walks the array by position, so the values in a RecordValue must line up index for index with
 * fields, and the Text it gets must be a ColoredTextBuilder.
 */
package app.form.field;

import app.ui.spans.ColoredTextBuilder;
import app.form.logic.Field2;
import app.model.Text;
import app.model.ref.OverrideMap;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;
import app.util.TextUtils2;
import app.util.Utils;
import com.lorvalix.R;
import contact.ListSerializer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 作成した要素を管理するクラス
 */
public class FieldList {

    /**
     * Maps each field's context value to its field. It is built on the first containsAnyName call
     * that has a name to check. When two fields share a value, the later one wins because each put
     * overwrites the earlier entry.
     */
    public Map<String, BaseField> fieldsByName;

    /**
     * Maps a field label to its first position in fields. It stays null until indexOf first runs.
     */
    public Map<String, Integer> indexByName;

    /**
     * Returns the fields whose type equals the given code, in array order. The first call builds
     * groupsByType for every type in one pass. A code with no field yields null, not an empty set.
     * For fields of types 0, email and 0, the group for 0 holds the first and third fields.
     */
    public Set<BaseField> getGroup(final String type) {
        // The null check means the grouping is computed only once, from the array as it stands at
        // that moment.
        if (groupsByType == null) {
            groupsByType = new LinkedHashMap<String, Set<BaseField>>();
            for (int i = 0; i < fields.length; i++) {
                BaseField field = fields[i];
                Set<BaseField> group = groupsByType.get(field.type);
                if (group == null) {
                    // LinkedHashSet keeps the fields in array order within each group, and
                    // LinkedHashMap keeps the groups in order of first appearance.
                    group = new LinkedHashSet<BaseField>();
                    groupsByType.put(field.type, group);
                }
                group.add(field);
            }
        }
        return groupsByType.get(type);
    }

    /**
     * Gives the position of the first field whose getLabel equals key, or -1 when none matches.
     * Labels are used here, not the context value that containsAnyName compares. With labels A, B,
     * A, the call for A returns 0.
     */
    public int indexOf(final String key) {
        if (indexByName == null) {
            indexByName = new HashMap<String, Integer>(fields.length);
            for (int i = 0; i < fields.length; i++) {
                String label = fields[i].getLabel();
                // Skipping labels already present keeps the earliest index when labels repeat.
                if (!indexByName.containsKey(label))
                    indexByName.put(label, i);
            }
        }
        final Integer index = indexByName.get(key);
        // A missing key maps to -1 instead of unboxing a null Integer.
        return index == null ? -1 : index;
    }

    /**
     * Type code mapped to its fields in array order; null until getGroup first runs.
     */
    public Map<String, Set<BaseField>> groupsByType;
    /**
     * Shared zero-length array, used as the initial fields value and as the toArray template. An
     * empty list is returned in it, so an empty list allocates no array of its own.
     */
    public static final BaseField[] EMPTY = new BaseField[0];
    /**
     * フォームフィールド
     */
    public BaseField[] fields = EMPTY;

    /**
     * Starts with the shared empty array; fields are added later through append or addField.
     */
    public FieldList() {
    }

    /**
     * 保存しているデータからフィールドのリストを復元する
     */
    public FieldList(Iterator<String> cursor) {
        // A list collects the fields because their count is only known once the cursor is
        // exhausted.
        List<BaseField> list = new LinkedList<BaseField>();
        // Each entry starts with a name and a type string. Many constructors also take the cursor
        // and read further strings, so the next loop pass resumes after whatever they consumed.
        while (cursor.hasNext()) {
            final String name = cursor.next();
            // The type is read without a hasNext check, so every name in the stream must be
            // followed by a type string.
            String type = cursor.next();
            KeyedValue context = KeyedValue.parse(name);
            BaseField field;
            // A null or -1 type builds a plain ChoiceField that reads nothing more from the
            // cursor. This test must come before the switch, because a switch on a null string
            // throws NullPointerException.
            if (type == null || Utils.equalsSafe(type, "-1")) {
                field = new ChoiceField(context);
            }
            else {
                switch (type) {
                    case "0":
                        field = new TextField(context);
                        break;
                    case "1":
                        field = new NumberField(context);
                        break;
                    case "2":
                        field = new LegacyField(context);
                        break;
                    case "3":
                        // From here on, constructors that take the cursor read their own extra
                        // data. The order of strings in the saved stream therefore has to match
                        // what each constructor consumes.
                        field = new IndexField(context, cursor);
                        break;
                    case "4":
                        field = new TimestampField(context);
                        break;
                    case "5":
                        field = new LegacyTextField(context);
                        break;
                    case "6":
                        field = new LegacyParam(context);
                        break;
                    case "7":
                        field = new LegacyField2(context);
                        break;
                    case "8":
                        field = new LookupField(context, cursor);
                        break;
                    case "9":
                        field = new YesNoField(context);
                        break;
                    case "10":
                        field = new ChoiceField2(context, cursor);
                        break;
                    case "11":
                        field = new SecureField(context, cursor);
                        break;
                    case "12":
                        field = new SpacerField(context, cursor);
                        break;
                    case "13":
                        // StringArrayField, MappingField and WebTextField are also handed the raw
                        // type string.
                        field = new StringArrayField(context, type, cursor);
                        break;
                    case "14":
                        field = new SecretField(context, cursor);
                        break;
                    case "15":
                        field = new SysParamField(context, cursor);
                        break;
                    case "17":
                        field = new StringField(context, cursor);
                        break;
                    case "email":
                        field = new EmailField(context, cursor);
                        break;
                    case "phoneNumber":
                        field = new PhoneNumberField(context, cursor);
                        break;
                    case "expr":
                        field = new ExpressionField(context, cursor);
                        break;
                    case "sysPost":
                        field = new PostSetting(context, cursor);
                        break;
                    case "mapping":
                        field = new MappingField(context, type, cursor);
                        break;
                    case "decimal":
                        field = new DecimalField(context, cursor);
                        break;
                    case "rating":
                        field = new RatingField(context, cursor);
                        break;
                    case "signature":
                        field = new SignatureField(context, cursor);
                        break;
                    case "barCode":
                        field = new BarCodeField(context, cursor);
                        break;
                    case "camera":
                        field = new CameraField(context, cursor);
                        break;
                    case "tip":
                        field = new TipField(context, cursor);
                        break;
                    case "led":
                        field = new LedField(context, cursor);
                        break;
                    case "time":
                        field = new TimeField(context, cursor);
                        break;
                    case "timeZone":
                        field = new TimeZoneField(context, cursor);
                        break;
                    case "webView":
                        field = new WebViewField(context, cursor);
                        break;
                    case "webText":
                        field = new WebTextField(context, cursor, type);
                        break;
                    case "mappingArgs":
                        field = new MappingArgsField(context, cursor);
                        break;
                    case "sysReport":
                        field = new ReportSetting(context, cursor);
                        break;
                    case "sysLang":
                        field = new LanguageSetting(context, cursor);
                        break;
                    case "sysText":
                        field = new TextSetting(context, cursor);
                        break;
                    case "document":
                        field = new DocumentField(context, cursor);
                        break;
                    case "sysCategory":
                        field = new SysCategoryField(context, cursor);
                        break;
                    case "category":
                        field = new CategoryField(context, cursor);
                        break;
                    case "contact":
                        // ContactField gets the literal contact rather than the type variable;
                        // both are equal in this case.
                        field = new ContactField(context, "contact", cursor);
                        break;
                    case "date2":
                        field = new DateField(context, cursor);
                        break;
                    case "audio":
                        field = new AudioField(context, cursor);
                        break;
                    case "unit":
                        field = new UnitField(context, cursor);
                        break;
                    case "html":
                        field = new HtmlField(context, cursor);
                        break;
                    case "quantity":
                        field = new QuantityField(context, cursor);
                        break;
                    case "location":
                        field = new LocationField(context, cursor);
                        break;
                    case "sysDashboard":
                        field = new DashboardSetting(context, cursor);
                        break;
                    case "multiDate":
                        field = new MultiDateField(context, cursor);
                        break;
                    case "sysEnterpriseId":
                        field = new EnterpriseIdSetting(context, cursor);
                        break;
                    case "uniqueId":
                        field = new UniqueIdField(context, cursor);
                        break;
                    case "webOption":
                        field = new WebOptionField(context, cursor);
                        break;
                    case "autoForward":
                        field = new AutoForwardField(context, cursor);
                        break;
                    case "readOnlyText":
                        field = new ReadOnlyTextField(context, cursor);
                        break;
                    case "assignedTo":
                        field = new AssignedToField(context, cursor);
                        break;
                    case "webMapping":
                        field = new WebMappingField(context, cursor);
                        break;
                    case "webFilter":
                        field = new WebFilterField(context, cursor);
                        break;
                    default:
                        // Any unlisted code ends here, including 16, which has no case. The result
                        // is a ChoiceField that keeps the code and reads its data from the cursor.
                        field = new ChoiceField(context, type, cursor);
                        break;
                }
            }
            list.add(field);
        }
        // Passing EMPTY as the template means an empty cursor leaves fields pointing at the shared
        // empty array.
        fields = list.toArray(EMPTY);
    }

    /**
     * Renders with a fixed indent of three tabs before each label.
     */
    public final void render(Token token, Field2 rule, RecordValue record, RecordValue recordLarge, Text text) {
        renderFields(token, rule, record, recordLarge, text, "\t\t\t");
    }

    /**
     * Builds one field from a type code and an already split data array, using the same code table
     * as the cursor constructor. Several types that read the cursor there, such as 12, 14, 15 and
     * sysPost, ignore data here. type must be non-null, since the string switch throws
     * NullPointerException on null.
     */
    public static BaseField createField(KeyedValue context, String type, String[] data) {
        BaseField field;
        switch (type) {
            case "0":
                field = new TextField(context);
                break;
            case "1":
                field = new NumberField(context);
                break;
            case "2":
                field = new LegacyField(context);
                break;
            case "3":
                field = new IndexField(context, data);
                break;
            case "5":
                field = new LegacyTextField(context);
                break;
            case "10":
                field = new ChoiceField2(context, data);
                break;
            case "11":
                field = new SecureField(context, data);
                break;
            case "12":
                field = new SpacerField(context);
                break;
            case "14":
                field = new SecretField(context);
                break;
            case "15":
                field = new SysParamField(context);
                break;
            case "13":
                field = new StringArrayField(context, data);
                break;
            case "17":
                field = new StringField(context);
                break;
            case "email":
                field = new EmailField(context);
                break;
            case "4":
                field = new TimestampField(context);
                break;
            case "6":
                field = new LegacyParam(context);
                break;
            case "7":
                field = new LegacyField2(context);
                break;
            case "phoneNumber":
                field = new PhoneNumberField(context, data);
                break;
            case "expr":
                field = new ExpressionField(context, data);
                break;
            case "sysPost":
                field = new PostSetting(context);
                break;
            case "mapping":
                field = new MappingField(context, data);
                break;
            case "mappingArgs":
                field = new MappingArgsField(context, data);
                break;
            case "decimal":
                field = new DecimalField(context, data);
                break;
            case "rating":
                field = new RatingField(context, data);
                break;
            case "signature":
                field = new SignatureField(context);
                break;
            case "barCode":
                field = new BarCodeField(context);
                break;
            case "camera":
                field = new CameraField(context, data);
                break;
            case "tip":
                field = new TipField(context, data);
                break;
            case "led":
                field = new LedField(context, data);
                break;
            case "time":
                field = new TimeField(context);
                break;
            case "timeZone":
                field = new TimeZoneField(context);
                break;
            case "webText":
                field = new WebTextField(context, data);
                break;
            case "webView":
                field = new WebViewField(context, data);
                break;
            case "8":
                field = new LookupField(context, data);
                break;
            case "9":
                field = new YesNoField(context);
                break;
            case "sysReport":
                field = new ReportSetting(context);
                break;
            case "sysText":
                field = new TextSetting(context);
                break;
            case "sysLang":
                field = new LanguageSetting(context);
                break;
            case "document":
                field = new DocumentField(context);
                break;
            case "sysCategory":
                field = new SysCategoryField(context);
                break;
            case "category":
                field = new CategoryField(context, data);
                break;
            case "contact":
                field = new ContactField(context, data);
                break;
            case "date2":
                field = new DateField(context, data);
                break;
            case "audio":
                field = new AudioField(context);
                break;
            case "unit":
                field = new UnitField(context, data);
                break;
            case "html":
                field = new HtmlField(context);
                break;
            case "quantity":
                field = new QuantityField(context, data);
                break;
            case "location":
                field = new LocationField(context, data);
                break;
            case "sysDashboard":
                field = new DashboardSetting(context);
                break;
            case "multiDate":
                field = new MultiDateField(context);
                break;
            case "sysEnterpriseId":
                field = new EnterpriseIdSetting(context);
                break;
            case "uniqueId":
                field = new UniqueIdField(context, data);
                break;
            case "webOption":
                field = new WebOptionField(context, data);
                break;
            case "autoForward":
                field = new AutoForwardField(context, data);
                break;
            case "readOnlyText":
                field = new ReadOnlyTextField(context, data);
                break;
            case "assignedTo":
                field = new AssignedToField(context, data);
                break;
            case "webMapping":
                field = new WebMappingField(context, data);
                break;
            case "webFilter":
                field = new WebFilterField(context, data);
                break;
            // Unknown codes end up here as a ChoiceField that keeps the code. That includes -1,
            // which has no case here, while the cursor constructor builds it without a code.
            default:
                field = new ChoiceField(context, type, data);
                break;
        }
        return field;
    }

    /**
     * Appends one labelled entry per qualifying field to text, indented by tab. A newline
     * separates entries, with none before the first. The value for field i comes from record, or
     * else recordLarge, at the same index i, so their values arrays must be at least as long as
     * fields.
     */
    public final void renderFields(Token token, Field2 rule, final RecordValue record, final RecordValue recordLarge,
                             Text text, String tab) {
        final Set<String> aliases = rule.getAliases();
        // When no alias names any field, every field is cleared by the next check, so nothing is
        // written.
        final boolean containsAnyInFieldReference = containsAnyName(aliases);
        for (int i = 0, first = 1; i < fields.length; i++) {
            BaseField field = fields[i];
            final String name = field.context.value;
            // 対象外の種別の項目を除外する
            if (field.isNumeric() || field.type.equals("sysText") || "12".equals(field.type)) {
                // Numeric, sysText and type 12 fields are never written. Clearing field instead of
                // continuing lets the single visibility test below skip them along with the
                // unmatched ones.
                field = null;
            }
            else if (!containsAnyInFieldReference || !aliases.contains(name)) {
                // フォーム上に存在しない項目はスキップする
                field = null;
            }
            // Staying true means the field is skipped. A field is written only when it is
            // non-null, the rule has no aspect for it, canAccess passes for the rule's index, and
            // the table check for Invisible fails.
            boolean visibleForUser = true;
            // 出力対象の項目かを判定する
            if (field != null && !rule.hasAspect(field)
                    && ActivityLauncher.jsonLogger.canAccess(field, rule.getIndex())
                    && !ActivityLauncher.jsonLogger.canAccessTable(token, field, rule.getMapping(), "Invisible")) {
                visibleForUser = false;
            }
            // Null fields always keep this flag true, so everything below can use field without a
            // null check.
            if (visibleForUser) {
                continue;
            }
            // first drops to 0 at the first written entry, so each later entry is preceded by a
            // newline and the text never starts with one.
            if (first != 0)
                first = 0;
            else {
                ((ColoredTextBuilder) text).appendNewLine();
            }
            FieldValue value;
            // record takes priority over recordLarge; with neither, the field is treated as having
            // no value.
            if (record == null) {
                if (recordLarge == null) {
                    value = null;
                }
                else {
                    value = recordLarge.values[i];
                }
            }
            else {
                value = record.values[i];
            }
            boolean author = false;
            Integer maxLength = null;
            // Only zero-type fields limit the colour span, to the part of the entry beyond its
            // first 100 characters; other fields colour the whole entry.
            if (field.isZeroType()) {
                // 100文字を超えた部分だけを対象とする
                maxLength = 100;
            }
            // start is taken before anything is appended, so start to end covers this entry's tab,
            // label and value.
            int start = text.length();
            // The label passes through OverrideMap.lookup before display; the hint below does the
            // same.
            String label = OverrideMap.lookup(field.getLabel());
            if (value == null) {
                String text2 = OverrideMap.lookup(field.getHint(false));
                // A read-only text field with a non-empty hint shows that hint as its value. Any
                // other missing value is written through applySpan with a background colour and
                // flagged author, and that flag is also passed to the final colour span.
                if (field.isReadOnlyText() && !TextUtils2.isNullOrEmpty(text2)) {
                    ((ColoredTextBuilder) text).appendPair(tab, label, text2);
                    author = false;
                }
                else {
                    author = true;
                    ActivityLauncher.jsonLogger.applySpan((ColoredTextBuilder) text,
                            tab + label + ": " + text2, R.color.bkg_transparent_3, false);
                }
                // デフォルト値は色付きで表示する
            }
            else {
                // With a value present, the field formats it itself and author stays false.
                String text2 = field.asText(value);
                ((ColoredTextBuilder) text).appendPair(tab, label, text2);
            }
            int end = text.length();
            // This length counts the tab and label as well as the value.
            int valueLength = end - start;
            if (maxLength == null) {
                ((ColoredTextBuilder) text).applyColorSpan(start, end, author);
            }
            else if (valueLength > maxLength) {
                int max = start + maxLength;
                ((ColoredTextBuilder) text).applyColorSpan(max, end, author);
            }
        }
    }

    /**
     * Returns true as soon as one name matches a field's context value, and false when none does.
     * Null or empty names give false without building fieldsByName. Building the map inside the
     * loop means it is created only when there is a name to check, and the null test keeps that to
     * once.
     */
    public boolean containsAnyName(final Set<String> names) {
        if (names != null && !names.isEmpty()) {
            for (String key : names) {
                if (fieldsByName == null) {
                    fieldsByName = new HashMap<>(fields.length);
                    for (BaseField field : fields) {
                        fieldsByName.put(field.context.value, field);
                    }
                }
                BaseField field = fieldsByName.get(key);
                if (field != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Adds one field at the end, rejects null up front, and returns this so calls can be chained.
     * The lazy maps are left as they are, so any already built still describe the array as it was
     * when they were filled.
     */
    public FieldList append(BaseField field) {
        if (field == null) {
            throw new NullPointerException();
        }
        fields = ArrayUtils.appendObject(fields, field);
        return this;
    }

    /**
     * Hands every field to the serializer in array order, numeric ones included; each field's
     * writeTo decides what it writes.
     */
    public void applyAll(ListSerializer serializer) {
        for (BaseField field : fields) {
            field.writeTo(serializer);
        }
    }

    /**
     * Numeric fields are built but not added, so this path never puts one into fields, whereas the
     * cursor constructor keeps them.
     */
    public void addField(KeyedValue context, String type, String[] data) {
        BaseField widget = createField(context, type, data);
        if (!widget.isNumeric())
            append(widget);
    }
}
