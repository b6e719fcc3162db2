/*
 * Checks the rules a form gets from its template JSON once a FormController has loaded it:
 * required-cell validation, cell settings per section, duplicate detection across rows, pasting
 * JSON rows into switch and decimal cells, and a relative date formula. setUp points SyncService
 * at the Robolectric application and ensures the TableBridge instance before it parses TEMPLATE,
 * and every test then works on the one controller built from it. Cells are reached by section name
 * and then by label, so the names and labels in the JSON are what the tests key on.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.form.field.FieldSpec;
import app.form.field.RecordValue;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.form.state.BoundField;
import app.form.state.DuplicateCheck;
import app.form.state.FormController;
import app.form.state.FormField;
import app.form.state.ValidationError;
import app.form.value.resolver.ValueResolver;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    static final String TEMPLATE = "{\"title\":\"Order\",\"type\":\"mix\",\"sections\":["
            + "{\"name\":\"Line 1\",\"fields\":["
            + "{\"id\":\"a\",\"label\":\"Item\",\"type\":\"paragraph\"},"
            + "{\"id\":\"d\",\"label\":\"Due\",\"type\":\"date2\"}],"
            + "\"settings\":{\"formRequiredIds\":[\"a\"],\"hiddenIds\":[\"d\"],\"searchIds\":[\"a\"]}},"
            + "{\"name\":\"Line 2\",\"fields\":["
            + "{\"id\":\"a\",\"label\":\"Item\",\"type\":\"paragraph\"},"
            + "{\"id\":\"d\",\"label\":\"Due\",\"type\":\"date2\"}],"
            + "\"settings\":{\"searchIds\":[\"a\"]}}]}";

    /**
     * setUp builds it anew before each test, so values set in one test never reach another.
     */
    FormController form;

    @Before
    public void setUp() {
        // The application context and the TableBridge instance are set up before the template is
        // parsed and loaded below.
        SyncService.INSTANCE.context = RuntimeEnvironment.getApplication();
        TableBridge.ensureInstance();
        Template template = (Template) FormJsonParser.parseItem(new JsonObject(TEMPLATE));
        // The controller is built with all four constructor arguments null, and loadFields is
        // given null and false.
        form = new FormController(null, null, null, null);
        form.loadFields(template, null, false);
    }

    /**
     * The cells map is keyed by label ("Item", "Due"), not by field id ("a", "d").
     */
    BoundField cell(String formName, String cellName) {
        return form.findFormByName(formName).cells.get(cellName);
    }

    @Test
    public void requiredValueMissingIsReported() {
        FormField line1 = form.findFormByName("Line 1");
        ValidationError error = new ValidationError();
        line1.applyError(error);
        assertEquals(ValidationError.ErrorType.REQUIRED_MISSING, error.errorType);
        assertEquals("Item", error.cell.getLabel());

        cell("Line 1", "Item").setValue("Pens");
        // A fresh ValidationError is used so that nothing from the first check is left in it; once
        // Item holds "Pens" it stays free of errors.
        ValidationError none = new ValidationError();
        line1.applyError(none);
        assertFalse(none.hasError());
    }

    @Test
    public void sectionSettingsDecideTheCellRules() {
        BoundField due = cell("Line 1", "Due");
        assertTrue(due.rules.disabled);
        assertTrue(due.rules.editable);
        assertFalse(cell("Line 2", "Due").rules.disabled);
        assertTrue(cell("Line 1", "Item").rules.getRequired());
        assertFalse(cell("Line 2", "Item").rules.getRequired());
    }

    @Test
    public void sameTextTwiceInOneColumnIsADuplicate() {
        cell("Line 1", "Item").setValue("Pens");
        cell("Line 2", "Item").setValue("Ink");
        // "Pens" and "Ink" differ, so findDuplicate returns null.
        assertNull(form.findDuplicate());
        cell("Line 2", "Item").setValue("Pens");
        // With "Pens" in both rows' Item cells, the duplicate names the cell label as
        // conflictName, the first section as conflictKey and the second as conflictValue.
        DuplicateCheck dup = form.findDuplicate();
        assertNotNull(dup);
        assertEquals("Item", dup.conflictName);
        assertEquals("Line 1", dup.conflictKey);
        assertEquals("Line 2", dup.conflictValue);
    }

    /** A row pasted with "Yes" for a switch shows Yes and keeps true, as the switch reads it. */
    @Test
    public void pastedYesTurnsTheSwitchOn() {
        // A switch field needs no options, so the first argument is empty.
        FormField line = pasted("", "{\"id\":\"ok\",\"label\":\"Done\",\"type\":\"switch\"}", "{\"Done\":\"Yes\"}");
        assertEquals("Yes", line.cells.get("Done").getDisplayText());
        assertEquals("true", line.cells.get("Done").getModel().toString());
    }

    /** A pasted price with a shorter fraction than the field's two places keeps its value. */
    @Test
    public void pastedPriceKeepsItsValue() {
        // The options text adds an optionStore entry "places", and the field refers to it through
        // optionId.
        FormField line = pasted("\"optionStore\":{\"places\":[\"2\"]},",
                "{\"id\":\"p\",\"label\":\"Price\",\"type\":\"decimal\",\"optionId\":\"places\"}", "{\"Price\":\"12.5\"}");
        assertEquals("12.50", line.cells.get("Price").getDisplayText());
    }

    /** The row of a one-field form with the JSON row pasted into it, as the section menu's Paste does. */
    static FormField pasted(String options, String field, String row) {
        // The options text is spliced in just before "sections", so it must be empty or end with a
        // comma.
        Template template = (Template) FormJsonParser.parseItem(new JsonObject("{\"title\":\"Check\",\"type\":\"mix\","
                + options + "\"sections\":[{\"name\":\"Line 1\",\"fields\":[" + field + "]}]}"));
        FormController check = new FormController(null, null, null, null);
        check.loadFields(template, null, false);
        FormField line = check.findFormByName("Line 1");
        // The row JSON is keyed by the field's label. loadFrom must report success, and
        // bindPollItems then writes the loaded record back into the row's cells, which is where
        // the callers read the display text and the model.
        RecordValue record = line.buildFilteredRecord(false, true);
        assertTrue(record.loadFrom(new JsonObject(row)));
        ActivityLauncher.bindPollItems(record, line);
        return line;
    }

    @Test
    public void relativeDateFormulaShiftsTheNamedCell() throws Exception {
        Calendar day = Calendar.getInstance();
        // The day is set to midnight with zero milliseconds. The comparison below is made on
        // short-date strings, so only the calendar day matters.
        day.set(2024, Calendar.MARCH, 10, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        cell("Line 2", "Due").setValue(day.getTimeInMillis());

        // The spec names the cell as section/label, with the shift after "|". The single value
        // returned is a millisecond time as a string, and it must format to the same short date as
        // the cell's day moved on by two days.
        String[] values = ValueResolver.resolveValues(form, "date2", new FieldSpec("Line 2/Due|+2 days"));
        day.add(Calendar.DATE, 2);
        assertEquals(1, values.length);
        assertEquals(DateUtils2.formatShortDate(day.getTimeInMillis()),
                DateUtils2.formatShortDate(Long.parseLong(values[0])));

    }
}
