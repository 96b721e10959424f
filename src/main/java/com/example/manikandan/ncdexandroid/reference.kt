/*
 * Declares an empty class with no members or behavior.
 */
package com.example.manikandan.ncdexandroid

class reference
