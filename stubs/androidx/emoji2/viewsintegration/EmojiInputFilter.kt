// Stand-in for the emoji library's input filter (the library is not served here); it passes text through.
package androidx.emoji2.viewsintegration

import android.text.InputFilter
import android.text.Spanned
import android.widget.TextView

class EmojiInputFilter(val textView: TextView) : InputFilter {
    /**
     * Returns null so text passes unchanged; the library's filter adds emoji spans to it.
     */
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? = null
}
