package com.vellefen.sporliolive

import androidx.appcompat.app.AppCompatActivity

/** SKELETON: to be written. */
class GameSummaryActivity : AppCompatActivity()
