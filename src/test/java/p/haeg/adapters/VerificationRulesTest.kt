package p.haeg.adapters

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerificationRulesTest {

    @Test
    fun adConfigParserReadsOnlyItsFormatsSection() {
        val config = JSONObject("""{"banner":{"wv":{"k":"webView","md":3},"cid":{"k":"creativeId","jk":["crid"]},
            "dpc":{"k":"AdWebView","d":250,"mt":8}},"interstitial":{"obj":{"k":"ad"}}}""")
        val parser = AdConfigParser(config, "banner")
        assertEquals("webView", parser.getWvConfig().k)
        assertEquals(3, parser.getWvConfig().md)
        assertEquals(listOf("crid"), parser.getCidConfig().jk)
        assertEquals(250L, parser.getDpcConfig().d)
        assertEquals(8, parser.getDpcConfig().mt)
        assertNull(parser.getObjConfig().k)

        val empty = AdConfigParser(null, "banner")
        assertNull(empty.getWvConfig().k)
        assertEquals(500L, empty.getDpcConfig().d)
    }

    @Test
    fun threadSafeListAnswersNullPastItsEnd() {
        val list = ThreadSafeList<String>()
        list.add("start")
        list.add("complete")
        assertEquals(2, list.size())
        assertEquals("complete", list.get(1))
        assertNull(list.get(2))
        list.clear()
        assertNull(list.get(0))
    }
}
