/*
 * Declares five subclasses of AppCompat's button, text view, edit text and check box that add no
 * behaviour of their own. Each takes only a context and an attribute set, the pair the layout
 * inflater passes when it builds a view from XML.
 */
package com.caldenex

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

// The app's own widgets, used in its layouts and looked up by type.
class ButtonFont(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)

class TextViewFont(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)

class TextViewFontBold(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)

class EditFont(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)

class Check(context: Context, attrs: AttributeSet?) : AppCompatCheckBox(context, attrs)
