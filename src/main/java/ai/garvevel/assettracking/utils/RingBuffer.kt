package ai.garvevel.assettracking.utils

import androidx.annotation.IntRange

import java.util.ArrayDeque

/**
 * After every insert, resize drops from the end opposite the insert (the head after add, addLast
 * and addAll, the tail after addFirst and push) until size is at most maxSize. With maxSize 0,
 * each inserted element is removed at once.
 */
class RingBuffer<T>(@IntRange(from = 0) private val maxSize: Int) : ArrayDeque<T>() {

    private fun resize(fromTail: Boolean = false) {
        while (size > maxSize) {
            if (fromTail) removeLast() else pop()
        }
    }

    override fun add(element: T?): Boolean {
        val add = super.add(element)
        resize()
        return add
    }

    override fun addFirst(item: T?) {
        super.addFirst(item)
        resize(fromTail = true)
    }

    override fun addLast(item: T?) {
        super.addLast(item)
        resize()
    }

    /**
     * This returns a copy in head-to-tail order, so later inserts do not change it.
     */
    fun toList(): ArrayList<T> {
        return ArrayList(this)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        val addAll = super.addAll(elements)
        resize()
        return addAll
    }

    override fun push(item: T?) {
        super.push(item)
        resize(fromTail = true)
    }

}
