package com.vellefen.sporliolive.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The form screens' views (match setup, settings), built in code from the design tokens. Views
 * are added to [column], top to bottom; [root] is the scrolling page to set as content.
 */
class Form(private val ctx: Context) {
    private val th = ThemeHelper(ctx)

    val column = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(th.dp(LiveTheme.Dp.SCREEN_H), th.dp(LiveTheme.Dp.SCREEN_TOP),
            th.dp(LiveTheme.Dp.SCREEN_H), th.dp(LiveTheme.Dp.SCREEN_BOTTOM))
    }
    val root: View = ScrollView(ctx).apply { setBackgroundColor(LiveTheme.Color.bg()); addView(column) }

    fun dp(v: Int) = th.dp(v)

    fun <V : View> add(v: V, topDp: Int = LiveTheme.Dp.ROW_GAP): V = v.also {
        column.addView(it, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = th.dp(topDp) })
    }

    fun text(s: String, sp: Float = LiveTheme.Sp.BODY, color: Int = LiveTheme.Color.text(), bold: Boolean = false) =
        TextView(ctx).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    fun title(res: Int) = add(text(ctx.getString(res), LiveTheme.Sp.SCREEN_TITLE, bold = true), 0)

    fun section(res: Int) = add(text(ctx.getString(res).uppercase(), LiveTheme.Sp.SECTION, LiveTheme.Color.muted(), true)
        .apply { letterSpacing = LiveTheme.Tracking.SECTION }, LiveTheme.Dp.SECTION_GAP)

    fun label(res: Int) = add(text(ctx.getString(res), LiveTheme.Sp.LABEL, LiveTheme.Color.muted())
        .apply { letterSpacing = LiveTheme.Tracking.LABEL }, LiveTheme.Dp.CARD_GAP)

    /** A text input; [onChange] gets each edit, not the initial [value]. */
    fun field(value: String?, multiLine: Boolean = false, onChange: ((String) -> Unit)? = null) = EditText(ctx).apply {
        inputType = InputType.TYPE_CLASS_TEXT or if (multiLine) InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES else InputType.TYPE_TEXT_FLAG_CAP_WORDS
        setText(value)
        setTextColor(LiveTheme.Color.text())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, LiveTheme.Sp.BODY)
        background = th.inputBg()
        setPadding(th.dp(12), th.dp(12), th.dp(12), th.dp(12))
        if (onChange != null) addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = onChange(s.toString())
        })
    }

    /** The solid-orange CTA when [primary], else an outlined secondary button. */
    fun button(label: String, primary: Boolean = false, onClick: () -> Unit) = Button(ctx).apply {
        text = label; isAllCaps = false; stateListAnimator = null
        setTextColor(LiveTheme.Color.text())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (primary) LiveTheme.Sp.CTA else LiveTheme.Sp.BUTTON)
        setTypeface(typeface, Typeface.BOLD)
        background = if (primary) th.primaryBtnBg() else th.inputBg(LiveTheme.Radius.BUTTON)
        minHeight = th.dp(if (primary) LiveTheme.Size.CTA_HEIGHT else LiveTheme.Size.ACTION_HEIGHT)
        setOnClickListener { onClick() }
    }

    /** A row: the first view takes the spare width, the others keep their own layout params. */
    fun row(vararg views: View) = LinearLayout(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        views.forEachIndexed { i, v ->
            addView(v, if (i == 0) LinearLayout.LayoutParams(0, WRAP, 1f)
            else (v.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(WRAP, WRAP))
                .apply { marginStart = th.dp(LiveTheme.Dp.ROW_GAP) })
        }
    }

    /** One chip per item, the [selected] one filled orange; a tap marks it and calls [onPick]. */
    fun <T> choices(items: List<T>, selected: T?, label: (T) -> String, onPick: (T) -> Unit): View {
        val chips = LinearLayout(ctx)
        fun mark(pick: T?) = items.forEachIndexed { i, item ->
            chips.getChildAt(i).background =
                if (item == pick) th.primaryBtnBg(LiveTheme.Radius.CHIP) else th.inputBg(LiveTheme.Radius.CHIP)
        }
        for (item in items) {
            chips.addView(button(label(item)) { mark(item); onPick(item) }.apply {
                minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
                setPadding(th.dp(16), th.dp(8), th.dp(16), th.dp(8))
            }, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginEnd = th.dp(LiveTheme.Dp.ROW_GAP) })
        }
        mark(selected)
        return HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(chips) }
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
