/*
 * Finds simple tag-delimited values in raw byte arrays without an XML parser. It searches for an
 * exact open tag, then for the close tag from the open tag's position, and takes the bytes between
 * them. The typed getters go through getString and extractTagContent and then parse the text.
 * Failed lookups throw IllegalArgumentException, and parse failures propagate. Every search stops
 * at the first zero byte.
 */
package com.renrilin.advantage

import java.nio.charset.Charset

class XmlTagReader() {


    private fun extractTagContent(array: ByteArray, tag: ByteArray): ByteArray {
        val start = wrapOpenTag(tag)
        val startIndex = indexOfBytes(0, array, start)
        // An open tag at index 0 counts as found here; only -1 leads to the exception.
        if (startIndex >= 0) {
            val end = wrapCloseTag(tag)
            val endIndex = indexOfBytes(startIndex, array, end)
            // A missing close tag gives -1, so neither branch runs and the exception below is
            // thrown. For <a>5</a>, the open tag ends at 3, the close tag starts at 4, and the
            // content is 5.
            if (startIndex + start.size < endIndex) {
                return array.copyOfRange(startIndex + start.size, endIndex)
            } else if (startIndex + start.size == endIndex) {
                return byteArrayOf()
            }
        }
        throw IllegalArgumentException("XML tag not found - \"${String(tag)}\" in :${String(array)}")
    }

    /**
     * Plain search that returns the first index at or after start where bytes match, or -1; null
     * inputs or a pattern longer than the array give -1 at once.
     */
    private fun indexOfBytes(start: Int, array: ByteArray?, bytes: ByteArray?): Int {
        if (array != null && bytes != null && array.size >= bytes.size) {
            var index = start
            while (index < array.size) {
                if (array[index] == 0x00.toByte()) {
                    break
                }
                var found = true
                for (i in bytes.indices) {
                    if (index + i >= array.size || array[index + i] != bytes[i]) {
                        found = false
                        break
                    }
                }
                if (found) {
                    return index
                }
                index++
            }
        }
        return -1
    }

    private fun wrapOpenTag(tag:ByteArray) : ByteArray {
        val result = ByteArray(tag.size + 2)
        result[0] = '<'.code.toByte()
        result[result.size - 1] = '>'.code.toByte()
        tag.copyInto(result,1)
        return result
    }

    private fun wrapCloseTag(tag:ByteArray) : ByteArray {
        val result = ByteArray(tag.size + 3)
        result[0] = '<'.code.toByte()
        result[1] = '/'.code.toByte()
        result[result.size - 1] = '>'.code.toByte()
        tag.copyInto(result,2)
        return result
    }

    fun containsTag(array: ByteArray?, tag: ByteArray) : Boolean {
        val start = wrapOpenTag(tag)
        val startIndex = indexOfBytes(0, array, start)
        if (startIndex >= 0) {
            val end = wrapCloseTag(tag)
            // Adding end.size makes a missing close tag yield end.size - 1, which equals
            // start.size and so is never past the open tag's end, so the result is false. <a></a>
            // counts as present, with empty content.
            val endIndex = indexOfBytes(startIndex, array, end) + end.size
            if (startIndex + start.size < endIndex) {
                return true
            }
        }
        return false
    }

    fun indexOfCanTag(array: ByteArray?) : Int {
        // Position of the bytes of "getCAN " with its trailing space, encoded in the default
        // charset, or -1 if absent.
        return indexOfBytes(0,array, getCanTagBytes)
    }

    fun isTagOne(array: ByteArray, tag: ByteArray) : Boolean {
        return getInt(array,tag) == 1
    }

    fun getFloat(array: ByteArray, tag: ByteArray): Float {
        val content = getString(array,tag) ?: throw java.lang.IllegalArgumentException("XML Float is null")
        return content.toFloat()
    }

    fun getInt(array: ByteArray, tag: ByteArray): Int {
        var content = getString(array,tag) ?: throw java.lang.IllegalArgumentException("XML Integer is null")
        // Drops everything from the first dot on, so 12.7 gives 12 and 1.0 gives 1 for isTagOne. A
        // leading dot, as in .5, is kept, and toInt then throws NumberFormatException.
        val point = content.indexOf(".")
        if (point > 0) {
            content = content.substring(0,point)
        }
        return content.toInt()
    }

    fun getString(array: ByteArray, tag: ByteArray) : String {
        val content = extractTagContent(array, tag) ?: throw java.lang.IllegalArgumentException("XML String is null")
        // Decodes with the platform default charset.
        return String(content)
    }

    fun getIntAttribute(array: ByteArray?, tag: ByteArray): Int {
        // Builds the open marker with no closing bracket, so the value is every byte up to the
        // next >. With tag n=, the input <n=42> yields 42. An absent tag, a missing > or an empty
        // value throws.
        val attributeTag = ByteArray(tag.size + 1)
        attributeTag[0] = '<'.code.toByte()
        tag.copyInto(attributeTag,1)
        val startIndex = indexOfBytes(0, array, attributeTag)
        if (startIndex >= 0) {
            val endBytes = ">".toByteArray()
            val startValue = startIndex + attributeTag.size
            val endValue = indexOfBytes(startValue, array, endBytes)
            if (startValue < endValue) {
                val result = ByteArray(endValue - startValue)
                array?.copyInto(result,0,startValue,endValue)
                return String(result).toInt()
            }
        }
        throw IllegalArgumentException("XML tag not found - ${String(tag)} in :${String(array ?: byteArrayOf())}")
    }

    companion object {
        private val TAG = XmlTagReader::class.java.name
        private val getCanTagBytes = "getCAN ".toByteArray(Charset.defaultCharset())
    }


}
