package com.vellefen.sporliolive.ui

import android.view.View

/** Always returns 2, regardless of the view. */
fun View.spSize(): Int = 2
