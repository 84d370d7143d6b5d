/*
 * Checks that StringIndexHelper gives new strings consecutive indexes, keeps a string's index
 * across lookups and cache clears, and maps null to 0. It also checks that toProtobufObj resolves
 * indexes back to strings, skips unknown ones and returns null for an empty or null set.
 */
package com.lanretro.smrs.model.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lanretro.smrs.collector.CollectorHost;
import com.lanretro.smrs.model.SmrsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class StringIndexHelperTest {

    @Test
    public void indexesAreStableAndResolveBack() throws Exception {
        Context context = CollectorHost.startHost();
        int alpha = StringIndexHelper.getIndex("alpha", context);
        int beta = StringIndexHelper.getIndex("beta", context);
        assertEquals(alpha + 1, beta);
        assertEquals(alpha, StringIndexHelper.getIndex("alpha", context));
        assertEquals(0, StringIndexHelper.getIndex(null, context));

        // After clearCache, beta keeps its index and gamma follows it, so indexes outlive the
        // in-memory cache.
        StringIndexHelper.clearCache();
        assertEquals(beta, StringIndexHelper.getIndex("beta", context));
        assertEquals(beta + 1, StringIndexHelper.getIndex("gamma", context));

        StringIndexHelper.clearCache();
        SmrsData.StringIndex names = StringIndexHelper.toProtobufObj(context,
                new LinkedHashSet<Integer>(Arrays.asList(alpha, -1, beta + 1)));
        assertEquals(2, names.getEntriesCount());
        assertEquals("alpha", names.getEntries(0).getName());
        assertEquals("gamma", names.getEntries(1).getName());
        assertNull(StringIndexHelper.toProtobufObj(context, Collections.<Integer>emptySet()));
        assertNull(StringIndexHelper.toProtobufObj(context, null));
    }
}
