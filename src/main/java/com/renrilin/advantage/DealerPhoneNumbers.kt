/*
 * Turns the embedded phoneData text into two lookup tables keyed by dealer id. One table holds the
 * phone number with spaces and parentheses stripped, and the other holds a yes/no flag. Parsing
 * happens once, in the private constructor, so both tables are full before any lookup runs.
 * Callers reach them through the companion's shared instance and then call getPhoneNumber or
 * isAvailable. Both lookups read "MyPlace" as "0971", and they fall back to "" or false for null,
 * empty or unknown ids.
 */
package com.renrilin.advantage

// ========================================
// Dealer Phone Numbers
// ========================================

class DealerPhoneNumbers private constructor() {
    /**
     * Maps dealer id to cleaned phone number. An id whose phone column is empty or "-" maps to "",
     * so a key being present does not mean a number exists. A repeated id keeps its last line,
     * since put replaces.
     */
    private val phoneNumbers = HashMap<String, String>()
    /**
     * Maps dealer id to flag. It is true for any third column that is neither empty nor "-", so
     * "Y" and any other text both count as true.
     */
    private val flags = HashMap<String, Boolean>()

    init {
        // Splitting on runs of newlines drops blank lines between rows. dropLastWhile removes the
        // empty piece left after the final "\n", so no empty row is parsed.
        val lines = phoneData.split("[\\n]+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (line in lines) {
            // dropLastWhile also strips trailing empty fields, so each line needs all three
            // columns non-empty for cols[1] and cols[2] to exist. Missing values in the data are
            // written as "-", which keeps the column present.
            val cols = line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Rows with an empty id are skipped and appear in neither table.
            if (cols[0].isNotEmpty()) {
                if (cols[1].isNotEmpty() && cols[1] != "-") {
                    val phIn = cols[1]
                    // Only spaces and parentheses are removed. "(03) 5550 0002" becomes
                    // "0355500002", and the leading space in " (02) 5550 0155" and the trailing
                    // space in "(08)5550 0059 " vanish too.
                    val ph = phIn.replace("[ ()]".toRegex(), "")
                    phoneNumbers.put(cols[0], ph)
                } else {
                    // Stores an empty number so the id is still known. getPhoneNumber then returns
                    // "" for it, the same as for an unknown id.
                    phoneNumbers.put(cols[0], "")
                }
                val flag = cols[2].isNotEmpty() && cols[2] != "-"
                flags.put(cols[0], flag)
            }
        }
    }

    /**
     * Returns the cleaned number for a dealer id, or "" when the id is null, empty, absent or has
     * no number. The result does not tell these cases apart.
     */
    fun getPhoneNumber(dealer: String?): String {
        var dealer = dealer
        if (dealer == null || dealer.isEmpty()) return ""

        // "MyPlace" is looked up as "0971", so it returns "0855500151" from the row "0971,08 5550
        // 0151,Y".
        if ((dealer == "MyPlace")) dealer = "0971"

        val phone = phoneNumbers.get(dealer)
        if (phone != null) return phone
        return ""
    }

    /**
     * Returns the dealer's flag, defaulting to false for null, empty or unknown ids. For example,
     * "4062" gives true and "9876" gives false.
     */
    fun isAvailable(dealer: String?): Boolean {
        var dealer = dealer
        if (dealer == null || dealer.isEmpty()) return false

        // Same alias as getPhoneNumber; "0971" has flag Y, so "MyPlace" yields true.
        if ((dealer == "MyPlace")) dealer = "0971"

        val b = flags.get(dealer)
        if (b != null) return b
        return false
    }

    companion object {
        @Volatile
        private var instance: DealerPhoneNumbers? = null

        // One dealer per line: dealer id, phone number ("-" if none), flag ("Y" or "-")
        const val phoneData =
            ("4184,0400 555 001,-\n" +
                    "4178,(03) 5550 0002,-\n" +
                    "1515,07 5550 0003,-\n" +
                    "1357,07 5550 0004,-\n" +
                    "4040,0400 555 005,-\n" +
                    "4050,011 555 0006,-\n" +
                    "3478,(08)5550 0007,Y\n" +
                    "4068,(03) 5550 0008,-\n" +
                    "1234,1300 555 009,-\n" +
                    "9876,-,-\n" +
                    "4062,1300 555 010,Y\n" +
                    "0695,-,Y\n" +
                    "4004,0400 555 011,Y\n" +
                    "4130,02 5550 0012,Y\n" +
                    "4132,1300 555 013,Y\n" +
                    "2398,(08)5550 0014,Y\n" +
                    "4177,(03) 5550 0015,-\n" +
                    "1122,(08)5550 0016,Y\n" +
                    "4150,1300 555 017,-\n" +
                    "0753,07 5550 0018,-\n" +
                    "9022,(08) 5550 0019,-\n" +
                    "4122,07 5550 0020,Y\n" +
                    "4187,0400 555 021,Y\n" +
                    "3993,(08)5550 0022,-\n" +
                    "4092,1300 555 023,-\n" +
                    "0123,1300 555 024,Y\n" +
                    "4154,1800 555 025,Y\n" +
                    "5012,07 5550 0026,-\n" +
                    "4183,08 5550 0027,-\n" +
                    "4000,1300 555 028,Y\n" +
                    "4070,1300 555 029,-\n" +
                    "4044,(07) 5550 0030,Y\n" +
                    "4803,1300 555 031,-\n" +
                    "5493,0400 555 032,-\n" +
                    "4170,03 5550 0033,-\n" +
                    "4140,08 5550 0034,Y\n" +
                    "0258,-,Y\n" +
                    "1963,07 5550 0035,-\n" +
                    "4022,(08) 5550 0036,-\n" +
                    "9286,(07) 5550 0037,Y\n" +
                    "4160,07 5550 0038,Y\n" +
                    "2569,13 55 50,-\n" +
                    "4094,1300 555 040,-\n" +
                    "4191,0400 555 041,-\n" +
                    "4036,07 5550 0042,Y\n" +
                    "4124,07 5550 0043,-\n" +
                    "1962,1300 555 044,-\n" +
                    "4096,(03) 5550 0045,-\n" +
                    "0990,(08) 5550 0046,Y\n" +
                    "5328,07 5550 0047,Y\n" +
                    "4098,1300 555 023,-\n" +
                    "8462,(08)5550 0048,-\n" +
                    "3146,0400 555 049,Y\n" +
                    "0575,(08)5550 0050,Y\n" +
                    "4100,1300 555 051,-\n" +
                    "4176,(02) 5550 0052,-\n" +
                    "4166,03 5550 0053,-\n" +
                    "4156,0400 555 054,Y\n" +
                    "4072,1300 555 055,-\n" +
                    "4174,0400 555 056,-\n" +
                    "4158,03 5550 0057,-\n" +
                    "4190,0400 555 058,-\n" +
                    "3646,(08)5550 0059 ,Y\n" +
                    "4173,(08)5550 0060 ,Y\n" +
                    "1188,(07) 5550 0061,Y\n" +
                    "4128,07 5550 0062,-\n" +
                    "1966,0400 555 063,-\n" +
                    "4074,1300 555 064,-\n" +
                    "4142,08 5550 0065,Y\n" +
                    "4056,(08) 5550 0066,Y\n" +
                    "4376,-,-\n" +
                    "4012,011 555 0067,-\n" +
                    "6842,07 5550 0068,-\n" +
                    "0744,(08)5550 0069,Y\n" +
                    "4171,08 5550 0070,-\n" +
                    "4102,(03) 5550 0071,-\n" +
                    "4076,(03) 5550 0072,-\n" +
                    "4104,(03) 5550 0073,-\n" +
                    "4162,03 5550 0074,-\n" +
                    "4175,031 555 0075,-\n" +
                    "6247,07 5550 0076,Y\n" +
                    "4106,(03) 5550 0077,-\n" +
                    "1414,0400 555 078,-\n" +
                    "4179,(03) 5550 0079,-\n" +
                    "4016,051 555 0080,-\n" +
                    "3275,(07) 5550 0081,-\n" +
                    "9752,07 5550 0082,-\n" +
                    "4182,(08) 5550 0083,-\n" +
                    "2234,(07) 5550 0084,-\n" +
                    "8246,(08)5550 0085,Y\n" +
                    "4652,07 5550 0086,-\n" +
                    "1331,1300 555 087,-\n" +
                    "4046,(02) 5550 0088,Y\n" +
                    "4020,011 555 0089,-\n" +
                    "4078,(03) 5550 0090,-\n" +
                    "2839,-,Y\n" +
                    "4108,(03) 5550 0091,-\n" +
                    "4186,0400 555 092,Y\n" +
                    "4080,(03) 5550 0093,-\n" +
                    "4134,012 555 0094,-\n" +
                    "4185,0400 555 095,Y\n" +
                    "8524,07 5550 0096,-\n" +
                    "8888,-,-\n" +
                    "4110,(03) 5550 0097,-\n" +
                    "4112,1300 555 098,-\n" +
                    "4038,(07) 5550 0099,Y\n" +
                    "4028,(07) 5550 0100,-\n" +
                    "7530,0400 555 101,-\n" +
                    "4030,(07) 5550 0102,Y\n" +
                    "1666,(07) 5550 0103,-\n" +
                    "4181,1800 555 104,-\n" +
                    "8342,1300 555 105,-\n" +
                    "4114,(03) 5550 0106,-\n" +
                    "4180,(03) 5550 0107,-\n" +
                    "5528,02 5550 0108,Y\n" +
                    "4172,0400 555 109,-\n" +
                    "4126,1300 555 110,-\n" +
                    "4116,1300 555 111,-\n" +
                    "1959,0400 555 112,-\n" +
                    "0387,07 5550 0113,-\n" +
                    "6587,(08) 5550 0114,Y\n" +
                    "4118,5550 0115,Y\n" +
                    "1969,07 5550 0116,-\n" +
                    "4148,0400 555 117,-\n" +
                    "4060,(07) 5550 0118,-\n" +
                    "4168,03 5550 0119,-\n" +
                    "4024,031 555 0120,-\n" +
                    "4136,010 555 0121,-\n" +
                    "3568,(07) 5550 0122,-\n" +
                    "2525,1300 555 123,Y\n" +
                    "3030,(08)5550 0124,-\n" +
                    "2157,07 55500125,Y\n" +
                    "0888,07 5550 0126,Y\n" +
                    "1968,1300 555 127,-\n" +
                    "4512,(08)5550 0128,Y\n" +
                    "7913,(08)5550 0129,Y\n" +
                    "1960,1800 555 130,-\n" +
                    "2468,(08)5550 0131,-\n" +
                    "4090,0400 555 132,Y\n" +
                    "8754,(07) 5550 0133,-\n" +
                    "4164,02 5550 0134,Y\n" +
                    "2457,1300 555 135,-\n" +
                    "4120,1300 555 136,-\n" +
                    "4066,02 5550 0137,Y\n" +
                    "7386,(07) 5550 0138,Y\n" +
                    "4084,(03) 5550 0139,-\n" +
                    "9731,07 5550 0140,-\n" +
                    "4189,(02) 5550 0141,-\n" +
                    "4152,1300 555 142,-\n" +
                    "7856,07 5550 0143,Y\n" +
                    "5294,(08)5550 0144,Y\n" +
                    "4192,(02) 5550 0145,-\n" +
                    "5162,07 5550 0146,Y\n" +
                    "4048,021 555 0147,-\n" +
                    "9162,07 5550 0148,Y\n" +
                    "3883,(08)5550 0149,Y\n" +
                    "4086,(03) 5550 0150,-\n" +
                    "0971,08 5550 0151,Y\n" +
                    "4193,0400 555 152,-\n" +
                    "4194,(03) 5550 0153,-\n" +
                    "4195,(08) 5550 0154,-\n" +
                    "4196, (02) 5550 0155,-\n" +
                    "4197, (02) 5550 0156,-\n" +
                    "4198, 0400 555 157,Y\n" +
                    "4199, (02) 5550 0158,Y\n" +
                    "4200, (03) 5550 0159,-\n" +
                    "4201, (08) 5550 0160,-\n")

        @JvmStatic
        val shared: DealerPhoneNumbers
            get() {
                // The first access finds null and runs the constructor, which parses all of
                // phoneData. Later accesses reuse the stored object.
                if (instance == null) {
                    instance = DealerPhoneNumbers()
                }
                // instance is never set back to null in this class, so it is non-null after the
                // check or assignment above.
                return instance!!
            }
    }
}
