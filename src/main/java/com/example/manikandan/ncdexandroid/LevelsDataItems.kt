/*
 * Holds one parsed row of the levels response, with every field as a string.
 */
package com.example.manikandan.ncdexandroid

data class LevelsDataItems(var TV:String,var SN:String,var R1:String,var R2:String,var R3:String
                          ,var S1:String,var S2:String,var S3:String,var Updated_on:String)
