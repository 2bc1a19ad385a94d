/*
 * Robolectric tests for the lock type picker. It lists six types in a RecyclerView, marks the
 * saved type with the selected background, and keeps a tapped type unsaved until the done button
 * is pressed. After done, the shared BitmapPool's pin images carry the chosen type's mask in their
 * alpha channel. setUp clears the preferences and initialises the BitmapPool singleton with the
 * application context before any activity is built.
 */
package com.solrolio.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.solrolio.lockscreen.helpers.BitmapPool;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockTypeSetActivityTest {
    private Context ctx;
    private SharedPreferences spf;
    private String key;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        spf = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        key = ctx.getString(R.string.LOCK_TYPE_PREF_KEY);
        spf.edit().clear().commit();
        BitmapPool.getInstance().init(ctx);
    }

    private static View item(LockTypeSetActivity a, int position) {
        RecyclerView rv = a.findViewById(R.id.bg_recycler_view);
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolling and idling 100 ms lets the list lay out the item.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean marked(View item) {
        // Drawables loaded from the same resource share a ConstantState, so comparing identities
        // tells which background an item uses. The assert rejects any third background.
        Drawable.ConstantState sel = ctx.getDrawable(R.drawable.btn_sel).getConstantState();
        Drawable.ConstantState normal = ctx.getDrawable(R.drawable.btn_normal).getConstantState();
        Drawable.ConstantState bg = item.getBackground().getConstantState();
        assertTrue(bg == sel || bg == normal);
        return bg == sel;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedTypeMarkedAndFifthItemSavedOnDoneWithItsMask() {
        spf.edit().putInt(key, 2).commit();
        LockTypeSetActivity a = Robolectric.buildActivity(LockTypeSetActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.bg_recycler_view);
        assertEquals(6, rv.getAdapter().getItemCount());
        assertTrue(marked(item(a, 2)));
        assertFalse(marked(item(a, 0)));

        item(a, 4).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(marked(item(a, 4)));
        assertFalse(marked(item(a, 2)));
        // Tapping only moves the mark. The stored type stays 2 until the done button is pressed.
        assertEquals(2, spf.getInt(key, -1));

        a.findViewById(R.id.bg_done_btn).performClick();
        assertEquals(4, spf.getInt(key, -1));
        assertTrue(a.isFinishing());

        // Type 4 is checked against the mask4 drawable, so the mask index matches the lock type
        // number.
        Bitmap mask = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.mask4);
        for (int d = 0; d < 10; d++) {
            Bitmap pin = BitmapPool.getInstance().getOnePinBitmap(d);
            assertEquals(mask.getWidth(), pin.getWidth());
            // Every fourth pixel in each direction is sampled, and only the mask's height is
            // looped over.
            for (int y = 0; y < mask.getHeight(); y += 4) {
                for (int x = 0; x < mask.getWidth(); x += 4) {
                    // The unsigned shift keeps only the alpha byte as 0 to 255, so 0xFF000000
                    // gives 255 and not -1. The pin alpha may differ by at most 2.
                    int want = mask.getPixel(x, y) >>> 24;
                    assertEquals("key " + d + " at " + x + "," + y, want, pin.getPixel(x, y) >>> 24, 2);
                }
            }
        }
    }

    @Test
    public void tappedTypeLeftByBackSavesNothing() {
        LockTypeSetActivity a = Robolectric.buildActivity(LockTypeSetActivity.class).setup().get();
        assertTrue(marked(item(a, 0)));
        item(a, 4).performClick();
        a.findViewById(R.id.header_back_btn).performClick();
        assertTrue(a.isFinishing());
        // contains is false, so leaving by the back button wrote no value at all for the key.
        assertFalse(spf.contains(key));
    }
}
