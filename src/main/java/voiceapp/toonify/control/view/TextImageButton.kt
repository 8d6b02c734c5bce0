package voiceapp.toonify.control.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The image-and-word button of the main and result screens: the picture of android:src above the
 * word of android:text, clickable as one view. Disabling it dims both.
 */
class TextImageButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val imageView = ImageView(context)
    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        // The attributes are read in the ascending order of their ids, as obtainStyledAttributes needs.
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.src, android.R.attr.text))
        imageView.setImageDrawable(attributes.getDrawable(0))
        textView.text = attributes.getText(1)
        attributes.recycle()
        textView.gravity = Gravity.CENTER
        addView(imageView)
        addView(textView)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        imageView.isEnabled = enabled
        textView.isEnabled = enabled
        alpha = if (enabled) 1f else 0.4f
    }
}
