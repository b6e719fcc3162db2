/*
 * Each test builds one selector screen straight from a hand-made intent, with no launching
 * activity, then reads its result intent, its views or the stored preferences. The two category
 * tests share one JSON tree of three levels, All, Fruit (c1) and Apple (c2). A category pick is
 * written to the pref store under the facet id. The second category test presets that store to
 * make the screen open one level down.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import app.form.field.LongValue;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.category.CategorySelector;
import com.lorvalix.view.selector.country.SelectorCountry;
import com.lorvalix.view.selector.single.SelectorSingle;
import com.lorvalix.view.selector.text.SelectorText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelectorScreensTest {

    static ShadowActivity shadowOf(Activity a) {
        return Shadows.shadowOf(a);
    }

    @Test
    public void numberAnswerComesBackAsAVoteOfIndexZero() {
        Intent intent = new Intent().putExtra("Title", "Value").putExtra("Hint", "Value")
                .putExtra("InputType", "Number").putExtra("MaxChars", 18).putExtra("PollId", "p1");
        SelectorText screen = Robolectric.buildActivity(SelectorText.class, intent).setup().get();
        screen.inputFragment.editText.setText("42");
        screen.done();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(0, result.getIntArrayExtra("IndexList")[0]);
        // The typed "42" is compared in LongValue's serialized form, so the answer is stored as a
        // number and not as raw text.
        assertEquals(new LongValue(42).serialize(), result.getStringArrayExtra("FieldValueMixList")[0]);
    }

    @Test
    public void categoryPickReturnsIdAndPathAndIsRemembered() {
        Intent intent = new Intent().putExtra("categoryBuilderJson",
                "{\"title\":\"All\",\"span\":2,\"children\":[{\"title\":\"Fruit\",\"catId\":\"c1\",\"children\":[{\"title\":\"Apple\",\"catId\":\"c2\"}]}]}");
        ActivityLauncher.putEncodedUserExtra(intent, "categoryFacetId", Token.parseTokenOrNull("f1"));
        CategorySelector screen = Robolectric.buildActivity(CategorySelector.class, intent).setup().get();
        // Looks up c2 from the current node, which at start is the root, two levels above Apple.
        // The name returned is the path below the root, "Fruit > Apple", with All left out.
        screen.categoryBuilder.onNodeSelected(screen.categoryBuilder.currentNode().findNode("c2"), 0);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("c2", result.getStringExtra("categoryId"));
        assertEquals("Fruit > Apple", result.getStringExtra("categoryName"));
        // The pick is stored under the facet id f1, the same kind of entry the next test presets
        // to reopen at a category.
        assertEquals("c2", ActivityLauncher.getPrefStore().getString2("f1"));
    }

    @Test
    public void aRememberedCategoryOpensAtItsLevelAndBackShowsOnlyTheTop() {
        // Uses a different facet id from the test above, so this preset alone decides where the
        // screen opens.
        ActivityLauncher.getPrefStore().putString2("f2", "c2");
        Intent intent = new Intent().putExtra("categoryBuilderJson",
                "{\"title\":\"All\",\"span\":2,\"children\":[{\"title\":\"Fruit\",\"catId\":\"c1\",\"children\":[{\"title\":\"Apple\",\"catId\":\"c2\"}]}]}");
        ActivityLauncher.putEncodedUserExtra(intent, "categoryFacetId", Token.parseTokenOrNull("f2"));
        CategorySelector screen = Robolectric.buildActivity(CategorySelector.class, intent).setup().get();
        ViewGroup lists = screen.findViewById(R.id.listContainer);
        // Opening at c2 makes its parent Fruit the current node. The container holds a single
        // list, not one per level.
        assertEquals("Fruit", screen.categoryBuilder.currentNode().title);
        assertEquals(1, lists.getChildCount());

        screen.onBackPressed();
        // The looper runs after back so any posted navigation has finished before the node and the
        // container are read.
        ShadowLooper.idleMainLooper();
        assertEquals("All", screen.categoryBuilder.currentNode().title);
        assertEquals(1, lists.getChildCount());
    }

    @Test
    public void countryListComesFromTheBundledCodes() {
        SelectorCountry screen = Robolectric.buildActivity(SelectorCountry.class).setup().get();
        // More than 100 entries shows the list was filled from the bundled codes.
        assertTrue(screen.presenter.getItemCount() > 100);
    }

    @Test
    public void hostPickerCapsAtTenLessTheHostsAlreadyIn() {
        Intent intent = new Intent().putExtra("SelectorType", 3).putExtra("SingleSelect", false)
                .putExtra("Title", RuntimeEnvironment.getApplication().getString(R.string.str_select_hosts));
        ActivityLauncher.putEncodedUsersExtra(intent, "FilterSingleIds",
                new Token[]{Token.parseTokenOrNull("0h1"), Token.parseTokenOrNull("0h2"), Token.parseTokenOrNull("0h3")});
        SelectorSingle screen = Robolectric.buildActivity(SelectorSingle.class, intent).setup().get();
        // The cap is ten less the three hosts passed as FilterSingleIds: 10 - 3 = 7.
        assertEquals(7, screen.selectionLimit);
    }
}
