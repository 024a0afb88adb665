// Stand-in for the StepView library, which no registry serves: a row of plain circles, one a
// step, filled up to the current one.
package com.shuhart.stepview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class StepView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var stepCount = 4
    var currentStep = 0
        private set
    var isDone = false
        private set

    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x2E, 0x7D, 0x32) }
    private val todoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }

    fun go(step: Int, animate: Boolean) {
        currentStep = step.coerceIn(0, stepCount - 1)
        invalidate()
    }

    fun done(isDone: Boolean) {
        this.isDone = isDone
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val slot = width.toFloat() / stepCount
        val radius = minOf(slot, height.toFloat()) / 3
        for (i in 0 until stepCount) {
            val paint = if (isDone || i <= currentStep) donePaint else todoPaint
            canvas.drawCircle(slot * i + slot / 2, height / 2f, radius, paint)
        }
    }
}
