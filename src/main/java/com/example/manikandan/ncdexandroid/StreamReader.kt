package com.example.manikandan.ncdexandroid

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class StreamReader {
    fun streamToString(inputStream: InputStream): String {
        var getLine: String?
        var line = ""
        val reader = BufferedReader(InputStreamReader(inputStream))

        try {
            do {
                getLine = reader.readLine()
                if (getLine != null) {
                    // readLine drops line breaks, so lines are joined with nothing between them:
                    // "a\nb" comes back as "ab".
                    line += getLine
                }
            } while (getLine != null)
            inputStream.close()
        } catch (e: Exception) {
            line = ""
        }

        // A read that fails part way returns "", like any other failed request, rather than
        // the text read before the failure.
        return line
    }
}
