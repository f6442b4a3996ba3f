/*
 * Builds a demonstration system state as one JSON text from fixed string fragments and loads it
 * into the MasterStore singleton. applyConfig chooses fragments from its boolean flags and appends
 * them in a set order: aircons, lights, scenes, things, monitors, add-ons and sensors, system
 * header, computed flags and footer. It then hands the text to loadFromJson. applyZone10eConfig
 * does the same with a shorter fixed recipe. Only the aircon fragments open the outer brace and
 * only the two footers close it, while every fragment in between ends with a comma. Both methods
 * write to the store inside a lock on the MasterStore class and end by calling
 * AirconFunctions.onDataLoaded.
 */
package com.renrilin.advantage.lights

import android.content.Context
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.jsondata.MasterStore

/**
 * Keeps no mutable state of its own: every field is a fixed string, and each call rebuilds the
 * JSON text from those strings. Calling either method again therefore reloads the same demo data
 * rather than building on the previous call. No fragment parses as JSON by itself, because each is
 * a run of object members without the surrounding braces. The text only becomes a complete
 * document once the fragments are joined in the order the two methods use. So a new fragment must
 * follow the same comma and brace conventions as its neighbours.
 */
class ConfigSyncer {

    /**
     * myLights fragment with four groups and sixteen lights, and every light id appears in exactly
     * one group's lightsOrder. groupsOrder names all four group keys in the same sequence as the
     * map. Entries marked relay carry no value field, while every other light carries a value
     * between 40 and 100. The single scene s4 is not listed in the empty scenesOrder, and alarms
     * and alarmsOrder are both empty. It is written without newlines, which JSON ignores. It ends
     * with a comma, and applyConfig appends it only when hasLights is set, straight after the
     * aircon block.
     */
    private val lightsConfig = "  \"myLights\": {" +
            "    \"alarms\": {}," +
            "    \"alarmsOrder\": []," +
            "    \"groups\": {" +
            "      \"g0\": {" +
            "        \"id\": \"g0\"," +
            "        \"lightsOrder\": [\"b700001\", \"b700002\", \"b700003\", \"1d01001\", \"2001001\", \"2001002\", \"2001003\"]," +
            "        \"name\": \"Living\"," +
            "        \"state\": \"on\"" +
            "      }," +
            "      \"g4ea84\": {" +
            "        \"id\": \"g4ea84\"," +
            "        \"lightsOrder\": [\"b700006\"]," +
            "        \"name\": \"Garage\"," +
            "        \"state\": \"off\"" +
            "      }," +
            "      \"g8cd93\": {" +
            "        \"id\": \"g8cd93\"," +
            "        \"lightsOrder\": [\"1e01004\"]," +
            "        \"name\": \"Outdoor\"," +
            "        \"state\": \"off\"" +
            "      }," +
            "      \"g8faf1\": {" +
            "        \"id\": \"g8faf1\"," +
            "        \"lightsOrder\": [\"2501005\", \"1e01003\", \"1d01002\", \"2501006\", \"2501003\", \"1e01002\", \"1e01001\"]," +
            "        \"name\": \"Bedrooms\"," +
            "        \"state\": \"on\"" +
            "      }" +
            "    }," +
            "    \"groupsOrder\": [\"g0\", \"g4ea84\", \"g8cd93\", \"g8faf1\"]," +
            "    \"lights\": {" +
            "      \"1d01001\": {" +
            "        \"id\": \"1d01001\"," +
            "        \"name\": \"Open Area\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 50" +
            "      }," +
            "      \"1d01002\": {" +
            "        \"id\": \"1d01002\"," +
            "        \"name\": \"Master\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 60" +
            "      }," +
            "      \"1e01001\": {" +
            "        \"id\": \"1e01001\"," +
            "        \"name\": \"Study\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 70" +
            "      }," +
            "      \"1e01002\": {" +
            "        \"id\": \"1e01002\"," +
            "        \"name\": \"Utility\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 100" +
            "      }," +
            "      \"1e01003\": {" +
            "        \"id\": \"1e01003\"," +
            "        \"name\": \"Corridor\"," +
            "        \"state\": \"on\"," +
            "        \"value\": 50" +
            "      }," +
            "      \"1e01004\": {" +
            "        \"id\": \"1e01004\"," +
            "        \"name\": \"Patio\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 40" +
            "      }," +
            "      \"2001001\": {" +
            "        \"id\": \"2001001\"," +
            "        \"name\": \"Dining\"," +
            "        \"relay\": true," +
            "        \"state\": \"off\"" +
            "      }," +
            "      \"2001002\": {" +
            "        \"id\": \"2001002\"," +
            "        \"name\": \"Pantry\"," +
            "        \"relay\": true," +
            "        \"state\": \"off\"" +
            "      }," +
            "      \"2001003\": {" +
            "        \"id\": \"2001003\"," +
            "        \"name\": \"Kitchen\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 100" +
            "      }," +
            "      \"2501003\": {" +
            "        \"id\": \"2501003\"," +
            "        \"name\": \"Toilet\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 100" +
            "      }," +
            "      \"2501005\": {" +
            "        \"id\": \"2501005\"," +
            "        \"name\": \"Bath Fan\"," +
            "        \"relay\": true," +
            "        \"state\": \"off\"" +
            "      }," +
            "      \"2501006\": {" +
            "        \"id\": \"2501006\"," +
            "        \"name\": \"Bathroom\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 90" +
            "      }," +
            "      \"b700001\": {" +
            "        \"id\": \"b700001\"," +
            "        \"name\": \"Lounge\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 60" +
            "      }," +
            "      \"b700002\": {" +
            "        \"id\": \"b700002\"," +
            "        \"name\": \"Entryway\"," +
            "        \"state\": \"on\"," +
            "        \"value\": 60" +
            "      }," +
            "      \"b700003\": {" +
            "        \"id\": \"b700003\"," +
            "        \"name\": \"Lounge\"," +
            "        \"relay\": true," +
            "        \"state\": \"off\"" +
            "      }," +
            "      \"b700006\": {" +
            "        \"id\": \"b700006\"," +
            "        \"name\": \"Garage\"," +
            "        \"state\": \"off\"," +
            "        \"value\": 100" +
            "      }" +
            "    }," +
            "    \"scenes\": {" +
            "      \"s4\": {" +
            "        \"activeDays\": 127," +
            "        \"id\": \"s4\"," +
            "        \"lights\": {" +
            "          \"1e01003\": {" +
            "            \"id\": \"1e01003\"," +
            "            \"state\": \"on\"," +
            "            \"value\": 10" +
            "          }" +
            "        }," +
            "        \"name\": \"Sunset\"," +
            "        \"startTime\": 1127," +
            "        \"timerEnabled\": true" +
            "      }" +
            "    }," +
            "    \"scenesOrder\": []," +
            "    \"system\": {" +
            "      \"lastUsedLightId\": \"\"," +
            "      \"numberClicks\": 0," +
            "      \"sunsetTime\": \"06:47 PM\"" +
            "    }" +
            "  },"

    private val lightsAlarmsConfig = "  \"myLights\": {\n" +
            "    \"alarms\": {\n" +
            "      \"t10001\": {\n" +
            "        \"activeDays\": 127,\n" +
            "        \"id\": \"t10001\",\n" +
            "        \"lights\": {\n" +
            "          \"d900003\": {\n" +
            "            \"id\": \"d900003\",\n" +
            "            \"state\": \"on\",\n" +
            "            \"value\": 100\n" +
            "          }\n" +
            "        },\n" +
            "        \"name\": \"Light 3\",\n" +
            "        \"startTime\": 1005,\n" +
            "        \"timerEnabled\": false\n" +
            "      }\n" +
            "    },\n" +
            "    \"alarmsOrder\": [\"t10001\"],\n" +
            "    \"groups\": {\n" +
            "      \"g0\": {\n" +
            "        \"id\": \"g0\",\n" +
            "        \"lightsOrder\": [\"2c1ba04\"],\n" +
            "        \"name\": \"Living\",\n" +
            "        \"state\": \"off\"\n" +
            "      },\n" +
            "      \"g8dcab\": {\n" +
            "        \"id\": \"g8dcab\",\n" +
            "        \"lightsOrder\": [\"8700004\", \"8700002\", \"8700001\", \"d900004\", \"d900003\", \"8700005\", \"d900002\", \"8700003\", \"8700006\", \"e300003\", \"e300002\", \"e300001\", \"d900006\", \"d900001\", \"e300004\", \"e300005\"],\n" +
            "        \"name\": \"Group 2\",\n" +
            "        \"state\": \"off\"\n" +
            "      },\n" +
            "      \"g91f23\": {\n" +
            "        \"id\": \"g91f23\",\n" +
            "        \"lightsOrder\": [\"d900005\", \"e300006\"],\n" +
            "        \"name\": \"Group 3\",\n" +
            "        \"state\": \"off\"\n" +
            "      }\n" +
            "    },\n" +
            "    \"groupsOrder\": [\"g0\", \"g8dcab\", \"g91f23\"],\n" +
            "    \"lights\": {\n" +
            "      \"2c1ba04\": {\n" +
            "        \"id\": \"2c1ba04\",\n" +
            "        \"name\": \"Light 22\",\n" +
            "        \"relay\": true,\n" +
            "        \"state\": \"off\"\n" +
            "      },\n" +
            "      \"8700001\": {\n" +
            "        \"id\": \"8700001\",\n" +
            "        \"name\": \"Light 7\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8700002\": {\n" +
            "        \"id\": \"8700002\",\n" +
            "        \"name\": \"Light 8\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8700003\": {\n" +
            "        \"id\": \"8700003\",\n" +
            "        \"name\": \"Light 9\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8700004\": {\n" +
            "        \"id\": \"8700004\",\n" +
            "        \"name\": \"Light 10\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8700005\": {\n" +
            "        \"id\": \"8700005\",\n" +
            "        \"name\": \"Light 11\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 90\n" +
            "      },\n" +
            "      \"8700006\": {\n" +
            "        \"id\": \"8700006\",\n" +
            "        \"name\": \"Light 12\",\n" +
            "        \"relay\": true,\n" +
            "        \"state\": \"off\"\n" +
            "      },\n" +
            "      \"d900001\": {\n" +
            "        \"id\": \"d900001\",\n" +
            "        \"name\": \"Light 1\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"d900002\": {\n" +
            "        \"id\": \"d900002\",\n" +
            "        \"name\": \"Light 2\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 80\n" +
            "      },\n" +
            "      \"d900003\": {\n" +
            "        \"id\": \"d900003\",\n" +
            "        \"name\": \"Light 3\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"d900004\": {\n" +
            "        \"id\": \"d900004\",\n" +
            "        \"name\": \"Light 4\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"d900005\": {\n" +
            "        \"id\": \"d900005\",\n" +
            "        \"name\": \"Light 5\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"d900006\": {\n" +
            "        \"id\": \"d900006\",\n" +
            "        \"name\": \"Light 6\",\n" +
            "        \"relay\": true,\n" +
            "        \"state\": \"off\"\n" +
            "      },\n" +
            "      \"e300001\": {\n" +
            "        \"id\": \"e300001\",\n" +
            "        \"name\": \"Light 13\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"e300002\": {\n" +
            "        \"id\": \"e300002\",\n" +
            "        \"name\": \"Light 14\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"e300003\": {\n" +
            "        \"id\": \"e300003\",\n" +
            "        \"name\": \"Light 15\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"e300004\": {\n" +
            "        \"id\": \"e300004\",\n" +
            "        \"name\": \"Light 16\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"e300005\": {\n" +
            "        \"id\": \"e300005\",\n" +
            "        \"name\": \"Light 17\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"e300006\": {\n" +
            "        \"id\": \"e300006\",\n" +
            "        \"name\": \"Light 18\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"value\": 100\n" +
            "      }\n" +
            "    },\n" +
            "    \"system\": {\n" +
            "      \"lastUsedLightId\": \"e300002\",\n" +
            "      \"numberClicks\": 4452,\n" +
            "      \"sunsetTime\": \"05:21 PM\"\n" +
            "    }\n" +
            "  },\n"

    /**
     * myThings fragment with three groups and eleven things, and each thing id appears in exactly
     * one group's thingsOrder. Every member shares its group's buttonType: m0 and m92399 hold
     * upDown things, and m7ccce holds onOff things. Thing values are only 0 or 100. m0 and m7ccce
     * each have members at both values and carry state mixed, while m92399 has its one member at 0
     * and carries off. groupsOrder puts m92399 before m7ccce, unlike the map's own key order.
     * applyConfig appends it when hasThings is set, compact is off and altThings is off.
     */
    private val thingsConfig = "  \"myThings\": {\n" +
            "    \"groups\": {\n" +
            "      \"m0\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"id\": \"m0\",\n" +
            "        \"name\": \"Blinds\",\n" +
            "        \"state\": \"mixed\",\n" +
            "        \"thingsOrder\": [\"8600001\", \"8600002\", \"8600003\", \"8600004\", \"8600005\", \"8600006\", \"8500001\"]\n" +
            "      },\n" +
            "      \"m7ccce\": {\n" +
            "        \"buttonType\": \"onOff\",\n" +
            "        \"id\": \"m7ccce\",\n" +
            "        \"name\": \"Outside\",\n" +
            "        \"state\": \"mixed\",\n" +
            "        \"thingsOrder\": [\"8500005\", \"8500006\", \"8500003\"]\n" +
            "      },\n" +
            "      \"m92399\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"id\": \"m92399\",\n" +
            "        \"name\": \"Garage\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"thingsOrder\": [\"8500002\"]\n" +
            "      }\n" +
            "    },\n" +
            "    \"groupsOrder\": [\"m0\", \"m92399\", \"m7ccce\"],\n" +
            "    \"system\": {\n" +
            "      \"lastUsedThingId\": \"8500002\",\n" +
            "      \"numberClicks\": 1835\n" +
            "    },\n" +
            "    \"things\": {\n" +
            "      \"8500001\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8500001\",\n" +
            "        \"name\": \"Kids Room\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8500002\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 3,\n" +
            "        \"id\": \"8500002\",\n" +
            "        \"name\": \"Garage\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8500003\": {\n" +
            "        \"buttonType\": \"onOff\",\n" +
            "        \"channelDipState\": 8,\n" +
            "        \"id\": \"8500003\",\n" +
            "        \"name\": \"Fan\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8500005\": {\n" +
            "        \"buttonType\": \"onOff\",\n" +
            "        \"channelDipState\": 8,\n" +
            "        \"id\": \"8500005\",\n" +
            "        \"name\": \"Heater\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8500006\": {\n" +
            "        \"buttonType\": \"onOff\",\n" +
            "        \"channelDipState\": 8,\n" +
            "        \"id\": \"8500006\",\n" +
            "        \"name\": \"Mozzie light\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8600001\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600001\",\n" +
            "        \"name\": \"Living\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8600002\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600002\",\n" +
            "        \"name\": \"Theatre\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8600003\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600003\",\n" +
            "        \"name\": \"Study\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8600004\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600004\",\n" +
            "        \"name\": \"Kitchen\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8600005\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600005\",\n" +
            "        \"name\": \"Hall\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8600006\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600006\",\n" +
            "        \"name\": \"Master Bed\",\n" +
            "        \"value\": 0\n" +
            "      }\n" +
            "    }\n" +
            "  },\n"

    /**
     * Same things data as thingsConfig except for one field: thing 8500002 has channelDipState 10
     * here instead of 3. Groups, system values and every other thing match field for field, so an
     * edit to any of them should be made in both fragments to keep them in step. applyConfig swaps
     * between the two only on altThings. That flag has no effect when hasThings is off or compact
     * is on, because then neither fragment is appended.
     */
    private val thingsAltConfig = "  \"myThings\": {\n" +
            "    \"groups\": {\n" +
            "      \"m0\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"id\": \"m0\",\n" +
            "        \"name\": \"Blinds\",\n" +
            "        \"state\": \"mixed\",\n" +
            "        \"thingsOrder\": [\"8600001\", \"8600002\", \"8600003\", \"8600004\", \"8600005\", \"8600006\", \"8500001\"]\n" +
            "      },\n" +
            "      \"m7ccce\": {\n" +
            "        \"buttonType\": \"onOff\",\n" +
            "        \"id\": \"m7ccce\",\n" +
            "        \"name\": \"Outside\",\n" +
            "        \"state\": \"mixed\",\n" +
            "        \"thingsOrder\": [\"8500005\", \"8500006\", \"8500003\"]\n" +
            "      },\n" +
            "      \"m92399\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"id\": \"m92399\",\n" +
            "        \"name\": \"Garage\",\n" +
            "        \"state\": \"off\",\n" +
            "        \"thingsOrder\": [\"8500002\"]\n" +
            "      }\n" +
            "    },\n" +
            "    \"groupsOrder\": [\"m0\", \"m92399\", \"m7ccce\"],\n" +
            "    \"system\": {\n" +
            "      \"lastUsedThingId\": \"8500002\",\n" +
            "      \"numberClicks\": 1835\n" +
            "    },\n" +
            "    \"things\": {\n" +
            "      \"8500001\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8500001\",\n" +
            "        \"name\": \"Kids Room\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8500002\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 10,\n" +
            "        \"id\": \"8500002\",\n" +
            "        \"name\": \"Garage\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8500003\": {\n" +
            "        \"buttonType\": \"onOff\",\n" +
            "        \"channelDipState\": 8,\n" +
            "        \"id\": \"8500003\",\n" +
            "        \"name\": \"Fan\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8500005\": {\n" +
            "        \"buttonType\": \"onOff\",\n" +
            "        \"channelDipState\": 8,\n" +
            "        \"id\": \"8500005\",\n" +
            "        \"name\": \"Heater\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8500006\": {\n" +
            "        \"buttonType\": \"onOff\",\n" +
            "        \"channelDipState\": 8,\n" +
            "        \"id\": \"8500006\",\n" +
            "        \"name\": \"Mozzie light\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8600001\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600001\",\n" +
            "        \"name\": \"Living\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8600002\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600002\",\n" +
            "        \"name\": \"Theatre\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8600003\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600003\",\n" +
            "        \"name\": \"Study\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8600004\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600004\",\n" +
            "        \"name\": \"Kitchen\",\n" +
            "        \"value\": 0\n" +
            "      },\n" +
            "      \"8600005\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600005\",\n" +
            "        \"name\": \"Hall\",\n" +
            "        \"value\": 100\n" +
            "      },\n" +
            "      \"8600006\": {\n" +
            "        \"buttonType\": \"upDown\",\n" +
            "        \"channelDipState\": 1,\n" +
            "        \"id\": \"8600006\",\n" +
            "        \"name\": \"Master Bed\",\n" +
            "        \"value\": 0\n" +
            "      }\n" +
            "    }\n" +
            "  },\n"

    /**
     * myScenes fragment for a house with lights and things. It holds an undo entry s0 that has
     * only an id and a name, five timed scenes s10001 to s10005, and s4 with empty lights and
     * things maps. scenesOrder lists only the five timed scenes, so s0 and s4 sit in the map
     * without being in the order list. Light keys refer to ids in lightsConfig, and relay lights
     * again appear without a value. Thing keys refer to ids in the things fragments. Its mix of
     * one-line and multi-line members is only whitespace to JSON.
     */
    private val scenesConfig = "  \"myScenes\": {\n" +
            "    \"scenes\": {\n" +
            "      \"s0\": {\n" +
            "        \"id\": \"s0\",\n" +
            "        \"name\": \"MyUndo\"\n" +
            "      },\n" +
            "      \"s10001\": {\n" +
            "        \"activeDays\": 6,\n" +
            "        \"id\": \"s10001\",\n" +
            "       \"lights\":{" +
            "         \"2501005\":{\"id\":\"2501005\",\"state\":\"off\"}," +
            "         \"1d01002\":{\"id\":\"1d01002\",\"state\":\"off\",\"value\":60}," +
            "         \"b700001\":{\"id\":\"b700001\",\"state\":\"on\",\"value\":60}," +
            "         \"1e01003\":{\"id\":\"1e01003\",\"state\":\"on\",\"value\":50}," +
            "         \"2001001\":{\"id\":\"2001001\",\"state\":\"off\"}," +
            "         \"1d01001\":{\"id\":\"1d01001\",\"state\":\"on\",\"value\":50}," +
            "         \"b700003\":{\"id\":\"b700003\",\"state\":\"on\"}," +
            "         \"1e01004\":{\"id\":\"1e01004\",\"state\":\"off\",\"value\":40}," +
            "         \"2001002\":{\"id\":\"2001002\",\"state\":\"off\"}," +
            "         \"b700002\":{\"id\":\"b700002\",\"state\":\"on\",\"value\":60}," +
            "         \"b700006\":{\"id\":\"b700006\",\"state\":\"off\",\"value\":100}," +
            "         \"2001003\":{\"id\":\"2001003\",\"state\":\"on\",\"value\":100}," +
            "         \"1e01001\":{\"id\":\"1e01001\",\"state\":\"on\",\"value\":70}" +
            "},        \"name\": \"Outdoor\",\n" +
            "        \"startTime\": 690,\n" +
            "        \"things\":{" +
            "          \"8500005\":{" +
            "            \"id\":\"8500005\"," +
            "            \"value\":0}," +
            "          \"8600001\":{" +
            "            \"id\":\"8600001\",\"value\":100}," +
            "          \"8600006\":{" +
            "            \"id\":\"8600006\",\"value\":100}," +
            "          \"8600003\":{" +
            "            \"id\":\"8600003\",\"value\":0}," +
            "          \"8500002\":{" +
            "            \"id\":\"8500002\",\"value\":0}," +
            "          \"8600002\":{" +
            "            \"id\":\"8600002\",\"value\":0}," +
            "          \"8600004\":{" +
            "            \"id\":\"8600004\",\"value\":0}," +
            "          \"8500001\":{" +
            "            \"id\":\"8500001\",\"value\":100}," +
            "          \"8600005\":{" +
            "            \"id\":\"8600005\",\"value\":100}},        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s10002\": {\n" +
            "        \"activeDays\": 56,\n" +
            "        \"id\": \"s10002\",\n" +
            "        \"lights\":{" +
            "          \"1d01002\":{\"id\":\"1d01002\",\"state\":\"on\",\"value\":100}," +
            "          \"b700001\":{\"id\":\"b700001\",\"state\":\"on\",\"value\":60}," +
            "          \"1e01003\":{\"id\":\"1e01003\",\"state\":\"on\",\"value\":50}," +
            "          \"2501006\":{\"id\":\"2501006\",\"state\":\"off\",\"value\":90}," +
            "          \"1d01001\":{\"id\":\"1d01001\",\"state\":\"on\",\"value\":50}," +
            "          \"b700003\":{\"id\":\"b700003\",\"state\":\"off\"}," +
            "          \"1e01004\":{\"id\":\"1e01004\",\"state\":\"on\",\"value\":40}," +
            "          \"2501003\":{\"id\":\"2501003\",\"state\":\"off\",\"value\":100}," +
            "          \"2501005\":{\"id\":\"2501005\",\"state\":\"off\"}," +
            "          \"2001001\":{\"id\":\"2001001\",\"state\":\"on\"}," +
            "          \"2001002\":{\"id\":\"2001002\",\"state\":\"on\"}," +
            "          \"b700002\":{\"id\":\"b700002\",\"state\":\"on\",\"value\":60}," +
            "          \"b700006\":{\"id\":\"b700006\",\"state\":\"on\",\"value\":100}," +
            "          \"1e01002\":{\"id\":\"1e01002\",\"state\":\"off\",\"value\":100}," +
            "          \"2001003\":{\"id\":\"2001003\",\"state\":\"on\",\"value\":100}," +
            "          \"1e01001\":{\"id\":\"1e01001\",\"state\":\"on\",\"value\":70}" +
            "},        \"name\": \"Party\",\n" +
            "        \"startTime\": 690,\n" +
            "        \"things\":{          \"8500005\":{            \"id\":\"8500005\",            \"value\":0}," +
            "          \"8600001\":{            \"id\":\"8600001\",\"value\":100}," +
            "          \"8600006\":{            \"id\":\"8600006\",\"value\":100}," +
            "          \"8600003\":{            \"id\":\"8600003\",\"value\":0}," +
            "          \"8500002\":{            \"id\":\"8500002\",\"value\":0}," +
            "          \"8600002\":{            \"id\":\"8600002\",\"value\":0}," +
            "          \"8600004\":{            \"id\":\"8600004\",\"value\":0}," +
            "          \"8500001\":{            \"id\":\"8500001\",\"value\":100}," +
            "          \"8600005\":{            \"id\":\"8600005\",\"value\":100}},        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s10003\": {\n" +
            "        \"activeDays\": 65,\n" +
            "        \"id\": \"s10003\",\n" +
            "        \"lights\":{" +
            "          \"1d01002\":{\"id\":\"1d01002\",\"state\":\"off\",\"value\":60}," +
            "          \"b700001\":{\"id\":\"b700001\",\"state\":\"on\",\"value\":60}," +
            "          \"1e01003\":{\"id\":\"1e01003\",\"state\":\"on\",\"value\":50}," +
            "          \"2501006\":{\"id\":\"2501006\",\"state\":\"off\",\"value\":90}," +
            "          \"1d01001\":{\"id\":\"1d01001\",\"state\":\"on\",\"value\":50}," +
            "          \"b700003\":{\"id\":\"b700003\",\"state\":\"on\"}," +
            "          \"1e01004\":{\"id\":\"1e01004\",\"state\":\"on\",\"value\":40}," +
            "          \"2501003\":{\"id\":\"2501003\",\"state\":\"off\",\"value\":100}," +
            "          \"2501005\":{\"id\":\"2501005\",\"state\":\"off\"}," +
            "          \"2001001\":{\"id\":\"2001001\",\"state\":\"off\"}," +
            "          \"2001002\":{\"id\":\"2001002\",\"state\":\"off\"}," +
            "          \"b700002\":{\"id\":\"b700002\",\"state\":\"on\",\"value\":60}," +
            "          \"b700006\":{\"id\":\"b700006\",\"state\":\"on\",\"value\":100}," +
            "          \"1e01002\":{\"id\":\"1e01002\",\"state\":\"off\",\"value\":100}," +
            "          \"2001003\":{\"id\":\"2001003\",\"state\":\"on\",\"value\":100}," +
            "          \"1e01001\":{\"id\":\"1e01001\",\"state\":\"on\",\"value\":70}" +
            "},        \"name\": \"Movie\",\n" +
            "        \"startTime\": 690,\n" +
            "        \"things\":{          \"8500005\":{            \"id\":\"8500005\",            \"value\":0}," +
            "          \"8600001\":{            \"id\":\"8600001\",\"value\":100}," +
            "          \"8600006\":{            \"id\":\"8600006\",\"value\":100}," +
            "          \"8600003\":{            \"id\":\"8600003\",\"value\":0}," +
            "          \"8500002\":{            \"id\":\"8500002\",\"value\":0}," +
            "          \"8600002\":{            \"id\":\"8600002\",\"value\":0}," +
            "          \"8600004\":{            \"id\":\"8600004\",\"value\":0}," +
            "          \"8500001\":{            \"id\":\"8500001\",\"value\":100}," +
            "          \"8600005\":{            \"id\":\"8600005\",\"value\":100}},        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s10004\": {\n" +
            "        \"activeDays\": 62,\n" +
            "        \"id\": \"s10004\",\n" +
            "        \"lights\":{" +
            "          \"1d01002\":{\"id\":\"1d01002\",\"state\":\"on\",\"value\":60}," +
            "          \"b700001\":{\"id\":\"b700001\",\"state\":\"off\",\"value\":60}," +
            "          \"2501006\":{\"id\":\"2501006\",\"state\":\"off\",\"value\":90}," +
            "          \"1d01001\":{\"id\":\"1d01001\",\"state\":\"on\",\"value\":50}," +
            "          \"1e01004\":{\"id\":\"1e01004\",\"state\":\"on\",\"value\":40}," +
            "          \"2501003\":{\"id\":\"2501003\",\"state\":\"off\",\"value\":100}," +
            "          \"2501005\":{\"id\":\"2501005\",\"state\":\"off\"}," +
            "          \"2001001\":{\"id\":\"2001001\",\"state\":\"off\"}," +
            "          \"b700002\":{\"id\":\"b700002\",\"state\":\"on\",\"value\":60}," +
            "          \"b700006\":{\"id\":\"b700006\",\"state\":\"on\",\"value\":100}," +
            "          \"2001003\":{\"id\":\"2001003\",\"state\":\"on\",\"value\":100}," +
            "          \"1e01001\":{\"id\":\"1e01001\",\"state\":\"on\",\"value\":70}" +
            "},        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"Morning\",\n" +
            "        \"startTime\": 480,\n" +
            "        \"things\":{          \"8500005\":{            \"id\":\"8500005\",            \"value\":0}," +
            "          \"8600001\":{            \"id\":\"8600001\",\"value\":100}},        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s10005\": {\n" +
            "        \"activeDays\": 62,\n" +
            "        \"id\": \"s10005\",\n" +
            "        \"lights\":{" +
            "          \"1d01002\":{\"id\":\"1d01002\",\"state\":\"on\",\"value\":60}," +
            "          \"b700001\":{\"id\":\"b700001\",\"state\":\"off\",\"value\":60}}," +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"Evening\",\n" +
            "        \"startTime\": 1080,\n" +
            "        \"things\":{          \"8500005\":{            \"id\":\"8500005\",            \"value\":0}},        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s4\": {\n" +
            "        \"activeDays\": 127,\n" +
            "        \"id\": \"s4\",\n" +
            "        \"lights\": {},\n" +
            "        \"name\": \"MySunset\",\n" +
            "        \"startTime\": 1155,\n" +
            "        \"things\": {},\n" +
            "        \"timerEnabled\": false\n" +
            "      }\n" +
            "    },\n" +
            "    \"scenesOrder\": [\"s10001\", \"s10002\", \"s10003\", \"s10004\", \"s10005\"]\n" +
            "  },\n"

    /**
     * myScenes fragment for an aircon-only house. It holds undo s0, untimed s1 and s2 named
     * MyWelcome and MyGoodbye, and timed scenes s10001 and s10002, which are the only entries in
     * scenesOrder. s1 and both timed scenes set ac1 with eight zones, and s2 only turns ac1 off
     * with an empty zones map. Every scene carries the same ac1 uid as the one-unit aircon
     * fragments. Summaries are typed-in text that nothing here rebuilds from the zone fields, so
     * editing a zone leaves its summary as it was.
     */
    private val scenesWelcomeConfig = "  \"myScenes\": {\n" +
            "    \"scenes\": {\n" +
            "      \"s0\": {\n" +
            "        \"id\": \"s0\",\n" +
            "        \"name\": \"MyUndo\"\n" +
            "      },\n" +
            "      \"s1\": {\n" +
            "        \"activeDays\": 0,\n" +
            "        \"airconStopTime\": 0,\n" +
            "        \"airconStopTimeEnabled\": true,\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"high\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"cool\",\n" +
            "              \"myZone\": 3,\n" +
            "              \"name\": \"Aircon\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"001ec0d38259\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 25.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"tempSensorClash\": false,\n" +
            "                \"value\": 20\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"tempSensorClash\": false,\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 20.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"tempSensorClash\": false,\n" +
            "                \"value\": 5\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 20.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"tempSensorClash\": false,\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 2,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"tempSensorClash\": false,\n" +
            "                \"value\": 40\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 18.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"tempSensorClash\": false,\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"tempSensorClash\": false,\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 23.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"tempSensorClash\": false,\n" +
            "                \"value\": 40\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s1\",\n" +
            "        \"lights\": {},\n" +
            "        \"monitors\": {},\n" +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"MyWelcome\",\n" +
            "        \"startTime\": 0,\n" +
            "        \"things\": {},\n" +
            "        \"timerEnabled\": false\n" +
            "      },\n" +
            "      \"s10001\": {\n" +
            "        \"activeDays\": 127,\n" +
            "        \"airconStopTime\": 570,\n" +
            "        \"airconStopTimeEnabled\": true,\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"medium\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"heat\",\n" +
            "              \"myZone\": 5,\n" +
            "              \"name\": \"Aircon\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"001ec0d38259\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 20\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 5\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 2,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 40\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 23.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 40\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s10001\",\n" +
            "        \"lights\": {},\n" +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"Morning Heat\",\n" +
            "        \"startTime\": 360,\n" +
            "        \"summary\": \"Days this scene will run:\n" +
            "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday\n" +
            "\n" +
            "Aircon: on, mode: heat, fan speed: med, 22°C\n" +
            "open zones:\n" +
            "Lounge, Master Bed*, Bed 1, Bed 2, Bed 3\"," +
            "        \"things\": {},\n" +
            "        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s10002\": {\n" +
            "        \"activeDays\": 127,\n" +
            "        \"airconStopTime\": 1020,\n" +
            "        \"airconStopTimeEnabled\": true,\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"medium\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"cool\",\n" +
            "              \"myZone\": 6,\n" +
            "              \"name\": \"Aircon\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"001ec0d38259\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 20\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 5\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 2,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 22.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 40\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 18.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 40\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s10002\",\n" +
            "        \"lights\": {},\n" +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"Arvo Cool\",\n" +
            "        \"startTime\": 720,\n" +
            "        \"summary\": \"Days this scene will run:\n" +
            "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday\n" +
            "\n" +
            "Aircon: on, mode: cool, fan speed: med, 24°C\n" +
            "open zones:\n" +
            "Lounge, Kitchen, Theatre*, Master Bed, Study\",        \"things\": {},\n" +
            "        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s2\": {\n" +
            "        \"activeDays\": 0,\n" +
            "        \"airconStopTime\": 0,\n" +
            "        \"airconStopTimeEnabled\": true,\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"name\": \"Aircon\",\n" +
            "              \"state\": \"off\",\n" +
            "              \"uid\": \"001ec0d38259\"\n" +
            "            },\n" +
            "            \"zones\": {}\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s2\",\n" +
            "        \"lights\": {},\n" +
            "        \"monitors\": {},\n" +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"MyGoodbye\",\n" +
            "        \"startTime\": 0,\n" +
            "        \"things\": {},\n" +
            "        \"timerEnabled\": false\n" +
            "      }\n" +
            "    },\n" +
            "    \"scenesOrder\": [\"s10001\", \"s10002\"]\n" +
            "  },\n"

    /**
     * myScenes fragment that applyZone10eConfig loads when isAlt is false, next to
     * airconsAltConfig, whose ac1 uid it repeats. Each summary's open-zone list matches the zones
     * marked open, using that aircon fragment's zone names. In s10001, zones 1 and 4 to 8 are
     * open, giving Lounge, Master Bed, Bed 1, Bed 2, Bed 3 and Study. In s10002, zones 1 to 4 give
     * Lounge, Kitchen, Theatre and Master Bed. Those lists are typed in, not computed, so changing
     * a zone's state or name needs a matching edit to the summary text.
     */
    private val scenesMorningConfig = "  \"myScenes\": {\n" +
            "    \"scenes\": {\n" +
            "      \"s0\": {\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"high\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"cool\",\n" +
            "              \"myZone\": 0,\n" +
            "              \"name\": \"AC\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"001ec0d38259\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 95,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s0\",\n" +
            "        \"lights\": {},\n" +
            "        \"monitors\": {},\n" +
            "        \"name\": \"MyUndo\",\n" +
            "        \"things\": {}\n" +
            "      },\n" +
            "      \"s10001\": {\n" +
            "        \"activeDays\": 127,\n" +
            "        \"airconStopTime\": 1140,\n" +
            "        \"airconStopTimeEnabled\": true,\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"high\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"cool\",\n" +
            "              \"myZone\": 0,\n" +
            "              \"name\": \"Aircon\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"001ec0d38259\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 95,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s10001\",\n" +
            "        \"lights\": {},\n" +
            "        \"monitors\": {},\n" +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"Morning\",\n" +
            "        \"startTime\": 360,\n" +
            "        \"summary\": \"Days this scene will run:\\nMonday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday\\n\\nopen zones:\\nLounge, Master Bed, Bed 1, Bed 2, Bed 3, Study\",\n" +
            "        \"things\": {},\n" +
            "        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s10002\": {\n" +
            "        \"activeDays\": 127,\n" +
            "        \"airconStopTime\": 1155,\n" +
            "        \"airconStopTimeEnabled\": true,\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"high\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"cool\",\n" +
            "              \"myZone\": 0,\n" +
            "              \"name\": \"Aircon\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"001ec0d38259\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 95,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s10002\",\n" +
            "        \"lights\": {},\n" +
            "        \"monitors\": {},\n" +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"Arvo\",\n" +
            "        \"startTime\": 735,\n" +
            "        \"summary\": \"Days this scene will run:\\nMonday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday\\n\\nopen zones:\\nLounge, Kitchen, Theatre, Master Bed\",\n" +
            "        \"things\": {},\n" +
            "        \"timerEnabled\": true\n" +
            "      }\n" +
            "    },\n" +
            "    \"scenesOrder\": [\"s10001\", \"s10002\"]\n" +
            "  },\n"

    /**
     * Counterpart of scenesMorningConfig that applyZone10eConfig loads when isAlt is true. Its two
     * timed scenes open the same zones as there but differ in times. s10001 has airconStopTime 570
     * instead of 1140. s10002 has startTime 720 and airconStopTime 1020 instead of 735 and 1155.
     * Summaries add an Aircon - on line. The undo scene s0 gets motionConfig 1 on every zone, its
     * own open and closed pattern, and a summary of its own. Every scene carries a different uid
     * value from the one used in the morning fragment.
     */
    private val scenesAltConfig = "  \"myScenes\": {\n" +
            "    \"scenes\": {\n" +
            "      \"s0\": {\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"high\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"cool\",\n" +
            "              \"myZone\": 0,\n" +
            "              \"name\": \"AC\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"fffff\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 1,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 1,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 1,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 1,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 1,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 1,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 1,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 1,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s0\",\n" +
            "        \"lights\": {},\n" +
            "        \"monitors\": {},\n" +
            "        \"name\": \"MyUndo\",\n" +
            "        \"summary\": \"Days this scene will run:\\nnone\\n\\nAircon - on\\nopen zones:\\nZone3, Zone5, Zone6, Zone7, Zone8\",\n" +
            "        \"things\": {}\n" +
            "      },\n" +
            "      \"s10001\": {\n" +
            "        \"activeDays\": 127,\n" +
            "        \"airconStopTime\": 570,\n" +
            "        \"airconStopTimeEnabled\": true,\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"high\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"cool\",\n" +
            "              \"myZone\": 0,\n" +
            "              \"name\": \"Aircon\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"fffff\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 95,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s10001\",\n" +
            "        \"lights\": {},\n" +
            "        \"monitors\": {},\n" +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"Morning\",\n" +
            "        \"startTime\": 360,\n" +
            "        \"summary\": \"Days this scene will run:\\nMonday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday\\n\\nAircon - on\\nopen zones:\\nLounge, Master Bed, Bed 1, Bed 2, Bed 3, Study\",\n" +
            "        \"things\": {},\n" +
            "        \"timerEnabled\": true\n" +
            "      },\n" +
            "      \"s10002\": {\n" +
            "        \"activeDays\": 127,\n" +
            "        \"airconStopTime\": 1020,\n" +
            "        \"airconStopTimeEnabled\": true,\n" +
            "        \"aircons\": {\n" +
            "          \"ac1\": {\n" +
            "            \"info\": {\n" +
            "              \"fan\": \"high\",\n" +
            "              \"freshAirStatus\": \"none\",\n" +
            "              \"mode\": \"cool\",\n" +
            "              \"myZone\": 0,\n" +
            "              \"name\": \"Aircon\",\n" +
            "              \"setTemp\": 24.0,\n" +
            "              \"state\": \"on\",\n" +
            "              \"uid\": \"fffff\"\n" +
            "            },\n" +
            "            \"zones\": {\n" +
            "              \"z01\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 1,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z02\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 2,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z03\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 3,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z04\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 4,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"open\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z05\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 5,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z06\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 6,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 95,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z07\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 7,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              },\n" +
            "              \"z08\": {\n" +
            "                \"motionConfig\": 0,\n" +
            "                \"number\": 8,\n" +
            "                \"setTemp\": 24.0,\n" +
            "                \"state\": \"close\",\n" +
            "                \"value\": 100,\n" +
            "                \"tempSensorClash\": false\n" +
            "              }\n" +
            "            }\n" +
            "          }\n" +
            "        },\n" +
            "        \"id\": \"s10002\",\n" +
            "        \"lights\": {},\n" +
            "        \"monitors\": {},\n" +
            "        \"myTimeEnabled\": false,\n" +
            "        \"name\": \"Arvo\",\n" +
            "        \"startTime\": 720,\n" +
            "        \"summary\": \"Days this scene will run:\\nMonday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday\\n\\nAircon - on\\nopen zones:\\nLounge, Kitchen, Theatre, Master Bed\",\n" +
            "        \"things\": {},\n" +
            "        \"timerEnabled\": true\n" +
            "      }\n" +
            "    },\n" +
            "    \"scenesOrder\": [\"s10001\", \"s10002\"]\n" +
            "  },\n"

    /**
     * myMonitors fragment with two entries, both listed in monitorsOrder. n10001 pairs an enabled
     * suburb temperature event with a notification and an auto action that sets ac1 with eight
     * zones. n10002 has only a weather event and a notification, with an empty autoActionSummary.
     * applyConfig appends it on every run that does not use the inline anywair text. For variants
     * containing ezone, it first removes the text MyAir:. The name uses a doubled backslash before
     * u0027, so the JSON parser resolves that escape rather than the Kotlin compiler.
     */
    private val monitorsConfig = "  \"myMonitors\": {\n" +
            "    \"monitors\": {\n" +
            "      \"n10001\": {\n" +
            "        \"actions\": {\n" +
            "          \"aircons\": {\n" +
            "            \"ac1\": {\n" +
            "              \"info\": {\n" +
            "                \"fan\": \"medium\",\n" +
            "                \"freshAirStatus\": \"none\",\n" +
            "                \"mode\": \"cool\",\n" +
            "                \"myZone\": 5,\n" +
            "                \"name\": \"AC\",\n" +
            "                \"setTemp\": 16.0,\n" +
            "                \"state\": \"on\",\n" +
            "                \"uid\": \"47001\"\n" +
            "              },\n" +
            "              \"zones\": {\n" +
            "                \"z01\": {\n" +
            "                  \"motionConfig\": 1,\n" +
            "                  \"number\": 1,\n" +
            "                  \"setTemp\": 26.0,\n" +
            "                  \"state\": \"open\",\n" +
            "                  \"value\": 100\n" +
            "                },\n" +
            "                \"z02\": {\n" +
            "                  \"motionConfig\": 1,\n" +
            "                  \"number\": 2,\n" +
            "                  \"setTemp\": 21.0,\n" +
            "                  \"state\": \"open\",\n" +
            "                  \"value\": 100\n" +
            "                },\n" +
            "                \"z03\": {\n" +
            "                  \"motionConfig\": 1,\n" +
            "                  \"number\": 3,\n" +
            "                  \"setTemp\": 24.0,\n" +
            "                  \"state\": \"open\",\n" +
            "                  \"value\": 50\n" +
            "                },\n" +
            "                \"z04\": {\n" +
            "                  \"motionConfig\": 1,\n" +
            "                  \"number\": 4,\n" +
            "                  \"setTemp\": 24.0,\n" +
            "                  \"state\": \"open\",\n" +
            "                  \"value\": 90\n" +
            "                },\n" +
            "                \"z05\": {\n" +
            "                  \"motionConfig\": 1,\n" +
            "                  \"number\": 5,\n" +
            "                  \"setTemp\": 24.0,\n" +
            "                  \"state\": \"open\",\n" +
            "                  \"value\": 50\n" +
            "                },\n" +
            "                \"z06\": {\n" +
            "                  \"motionConfig\": 1,\n" +
            "                  \"number\": 6,\n" +
            "                  \"setTemp\": 24.0,\n" +
            "                  \"state\": \"open\",\n" +
            "                  \"value\": 50\n" +
            "                },\n" +
            "                \"z07\": {\n" +
            "                  \"motionConfig\": 1,\n" +
            "                  \"number\": 7,\n" +
            "                  \"setTemp\": 25.0,\n" +
            "                  \"state\": \"open\",\n" +
            "                  \"value\": 50\n" +
            "                },\n" +
            "                \"z08\": {\n" +
            "                  \"motionConfig\": 1,\n" +
            "                  \"number\": 8,\n" +
            "                  \"setTemp\": 21.0,\n" +
            "                  \"state\": \"open\",\n" +
            "                  \"value\": 50\n" +
            "                }\n" +
            "              }\n" +
            "            }\n" +
            "          },\n" +
            "          \"airconsEnabled\": true,\n" +
            "          \"autoActionEnabled\": true,\n" +
            "          \"autoActionSummary\": \"Auto action configuration:\nMyAir:\nAircon: on, mode: cool, fan speed: med, 26°C\nopen zones:\nLounge*, Kitchen, Theatre, Master Bed, Bed 1, Bed 2, Bed 3, Study\",\n" +
            "          \"lights\": {},\n" +
            "          \"lightsEnabled\": false,\n" +
            "          \"notificationEnabled\": true,\n" +
            "          \"things\": {},\n" +
            "          \"thingsEnabled\": false\n" +
            "        },\n" +
            "        \"activeDays\": 62,\n" +
            "        \"endTime\": 900,\n" +
            "        \"events\": {\n" +
            "          \"suburbTempThresholdValue\": 28,\n" +
            "          \"suburbTempBelowThresholdSelected\": false,\n" +
            "          \"suburbTempEnabled\": true\n" +
            "        },\n" +
            "        \"id\": \"n10001\",\n" +
            "        \"monitorEnabled\": true,\n" +
            "        \"monitorSummary\": \"This event is active between:\\n9:00 AM and 3:00 PM\\non these days:\\n" +
            "Monday, Tuesday, Wednesday, Thursday, Friday\\n" +
            "\\nconditions:\\n" +
            "- suburb temp is above 28°C\\n" +
            "\\ntasks:\\n" +
            "- send notification\\n" +
            "- auto action\\n" +
            "\\n\",\n" +
            "        \"name\": \"It\\u0027s hot\",\n" +
            "        \"startTime\": 540\n" +
            "      },\n" +
            "      \"n10002\": {\n" +
            "        \"actions\": {\n" +
            "          \"autoActionSummary\": \"\",\n" +
            "          \"notificationEnabled\": true\n" +
            "        },\n" +
            "        \"activeDays\": 62,\n" +
            "        \"endTime\": 900,\n" +
            "        \"events\": {\n" +
            "          \"weatherConditionForPvEnabled\": true\n" +
            "        },\n" +
            "        \"id\": \"n10002\",\n" +
            "        \"monitorEnabled\": true,\n" +
            "        \"monitorSummary\": \"This event is active between:\\n9:00 AM and 3:00 PM\\n" +
            "on these days:\\n" +
            "Monday, Tuesday, Wednesday, Thursday, Friday\\n" +
            "\\n" +
            "conditions:\\n" +
            "- clear and sunny weather\\n" +
            "\\n" +
            "tasks:\\n" +
            "- send notification\\n" +
            "\\n" + "\",\n" +
            "        \"name\": \"Use solar\",\n" +
            "        \"startTime\": 540\n" +
            "      }\n" +
            "    },\n" +
            "    \"monitorsOrder\": [\"n10001\", \"n10002\"]\n" +
            "  },\n"

    /**
     * Opening used when hasAircons is false: it starts the outer object and gives an empty aircons
     * map. Unlike the three unit fragments, it has no snapshots member. The other fragments attach
     * to its trailing comma just as they do after a unit fragment.
     */
    private val airconsHeader = "{\n" +
            "  \"aircons\": {},\n"

    /**
     * Four-unit aircon opening, chosen when hasAircons and fullConfig are both set, whatever
     * compact is. Each unit's noOfZones equals the zones it lists: eight for ac1 and ac4, six for
     * ac2 and ac3. ac1's uid matches the mid in systemFooter, and that footer's noOfAircons of 4
     * matches the unit count, so the two are meant to be used together. In ac2 to ac4,
     * measuredTemp appears only on zones whose type is 1, while ac1 gives it on every zone. It
     * ends after an empty snapshots map and a comma.
     */
    private val airconsFullConfig = "{\n" +
            "  \"aircons\": {\n" +
            "    \"ac1\": {\n" +
            "      \"info\": {\n" +
            "        \"activationCodeStatus\": \"noCode\",\n" +
            "        \"airconErrorCode\": \"\",\n" +
            "        \"cbFWRevMajor\": 8,\n" +
            "        \"cbFWRevMinor\": 20,\n" +
            "        \"cbType\": 1,\n" +
            "        \"constant1\": 1,\n" +
            "        \"constant2\": 2,\n" +
            "        \"constant3\": 0,\n" +
            "        \"countDownToOff\": 0,\n" +
            "        \"countDownToOn\": 0,\n" +
            "        \"fan\": \"high\",\n" +
            "        \"filterCleanStatus\": 0,\n" +
            "        \"freshAirStatus\": \"none\",\n" +
            "        \"mode\": \"cool\",\n" +
            "        \"myZone\": 3,\n" +
            "        \"name\": \"Downstairs\",\n" +
            "        \"noOfConstants\": 2,\n" +
            "        \"noOfZones\": 8,\n" +
            "        \"rfSysID\": 16,\n" +
            "        \"setTemp\": 24.0,\n" +
            "        \"state\": \"on\",\n" +
            "        \"uid\": \"52001\",\n" +
            "        \"unitType\": 20,\n" +
            "        \"order\": 0\n" +
            "      },\n" +
            "      \"zones\": {\n" +
            "        \"z01\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Lounge\",\n" +
            "          \"number\": 1,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 25.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 20\n" +
            "        },\n" +
            "        \"z02\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 22.0," +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Kitchen\",\n" +
            "          \"number\": 2,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"close\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z03\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 22.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 1,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Theatre\",\n" +
            "          \"number\": 3,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 20.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 2,\n" +
            "          \"value\": 5\n" +
            "        },\n" +
            "        \"z04\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0," +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Master Bed\",\n" +
            "          \"number\": 4,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 20.0,\n" +
            "          \"state\": \"close\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z05\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 21.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 2,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bed 1\",\n" +
            "          \"number\": 5,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 22.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 2,\n" +
            "          \"value\": 40\n" +
            "        },\n" +
            "        \"z06\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0," +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bed 2\",\n" +
            "          \"number\": 6,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 18.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z07\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 22.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 0," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Bed 3\"," +
            "          \"number\": 7," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 24.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 1," +
            "          \"value\": 100" +
            "        }," +
            "        \"z08\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 22.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 0," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Study\"," +
            "          \"number\": 8," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 23.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 1," +
            "          \"value\": 40" +
            "        }" +
            "      }\n" +
            "    },\n" +
            "    \"ac2\": {\n" +
            "      \"info\": {\n" +
            "        \"activationCodeStatus\": \"noCode\",\n" +
            "        \"airconErrorCode\": \"\",\n" +
            "        \"cbFWRevMajor\": 8,\n" +
            "        \"cbFWRevMinor\": 20,\n" +
            "        \"cbType\": 1,\n" +
            "        \"constant1\": 1,\n" +
            "        \"constant2\": 2,\n" +
            "        \"constant3\": 0,\n" +
            "        \"countDownToOff\": 0,\n" +
            "        \"countDownToOn\": 0,\n" +
            "        \"fan\": \"high\",\n" +
            "        \"filterCleanStatus\": 0,\n" +
            "        \"freshAirStatus\": \"none\",\n" +
            "        \"mode\": \"vent\",\n" +
            "        \"myZone\": 0,\n" +
            "        \"name\": \"Upstairs\",\n" +
            "        \"noOfConstants\": 2,\n" +
            "        \"noOfZones\": 6,\n" +
            "        \"rfSysID\": 16,\n" +
            "        \"setTemp\": 24.0,\n" +
            "        \"state\": \"on\",\n" +
            "        \"uid\": \"55001\",\n" +
            "        \"unitType\": 25,\n" +
            "        \"order\": 0\n" +
            "      },\n" +
            "      \"zones\": {\n" +
            "        \"z01\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 23.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Open Area\",\n" +
            "          \"number\": 1,\n" +
            "          \"rssi\": 102,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z02\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Master Bed\",\n" +
            "          \"number\": 2,\n" +
            "          \"rssi\": 103,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z03\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bed 1\",\n" +
            "          \"number\": 3,\n" +
            "          \"rssi\": 106,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 75\n" +
            "        },\n" +
            "        \"z04\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bed 2\",\n" +
            "          \"number\": 4,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 75\n" +
            "        },\n" +
            "        \"z05\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bed 4\",\n" +
            "          \"number\": 5,\n" +
            "          \"rssi\": 107,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 65\n" +
            "        },\n" +
            "        \"z06\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Study\",\n" +
            "          \"number\": 6,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 70\n" +
            "        }\n" +
            "      }\n" +
            "    },\n" +
            "    \"ac3\": {\n" +
            "      \"info\": {\n" +
            "        \"activationCodeStatus\": \"noCode\",\n" +
            "        \"airconErrorCode\": \"\",\n" +
            "        \"cbFWRevMajor\": 8,\n" +
            "        \"cbFWRevMinor\": 20,\n" +
            "        \"cbType\": 1,\n" +
            "        \"constant1\": 1,\n" +
            "        \"constant2\": 2,\n" +
            "        \"constant3\": 0,\n" +
            "        \"countDownToOff\": 0,\n" +
            "        \"countDownToOn\": 0,\n" +
            "        \"fan\": \"high\",\n" +
            "        \"filterCleanStatus\": 0,\n" +
            "        \"freshAirStatus\": \"none\",\n" +
            "        \"mode\": \"cool\",\n" +
            "        \"myZone\": 2,\n" +
            "        \"name\": \"Granny Flat\",\n" +
            "        \"noOfConstants\": 2,\n" +
            "        \"noOfZones\": 6,\n" +
            "        \"rfSysID\": 16,\n" +
            "        \"setTemp\": 24.0,\n" +
            "        \"state\": \"on\",\n" +
            "        \"uid\": \"57001\",\n" +
            "        \"unitType\": 27,\n" +
            "        \"order\": 0\n" +
            "      },\n" +
            "      \"zones\": {\n" +
            "        \"z01\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Kitchen\",\n" +
            "          \"number\": 1,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"close\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z02\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Lounge\",\n" +
            "          \"number\": 2,\n" +
            "          \"rssi\": 97,\n" +
            "          \"setTemp\": 22.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z03\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bathroom\",\n" +
            "          \"number\": 3,\n" +
            "          \"rssi\": 102,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 75\n" +
            "        },\n" +
            "        \"z04\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bed 1\",\n" +
            "          \"number\": 4,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z05\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bed 2\",\n" +
            "          \"number\": 5,\n" +
            "          \"rssi\": 104,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 75\n" +
            "        },\n" +
            "        \"z06\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bed 3\",\n" +
            "          \"number\": 6,\n" +
            "          \"rssi\": 101,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 85\n" +
            "        }\n" +
            "      }\n" +
            "    },\n" +
            "    \"ac4\": {\n" +
            "      \"info\": {\n" +
            "        \"activationCodeStatus\": \"noCode\",\n" +
            "        \"airconErrorCode\": \"\",\n" +
            "        \"cbFWRevMajor\": 8,\n" +
            "        \"cbFWRevMinor\": 20,\n" +
            "        \"cbType\": 1,\n" +
            "        \"constant1\": 1,\n" +
            "        \"constant2\": 2,\n" +
            "        \"constant3\": 0,\n" +
            "        \"countDownToOff\": 0,\n" +
            "        \"countDownToOn\": 0,\n" +
            "        \"fan\": \"high\",\n" +
            "        \"filterCleanStatus\": 0,\n" +
            "        \"freshAirStatus\": \"on\",\n" +
            "        \"mode\": \"vent\",\n" +
            "        \"myZone\": 0,\n" +
            "        \"name\": \"West Wing\",\n" +
            "        \"noOfConstants\": 2,\n" +
            "        \"noOfZones\": 8,\n" +
            "        \"rfSysID\": 16,\n" +
            "        \"setTemp\": 24.0,\n" +
            "        \"state\": \"on\",\n" +
            "        \"uid\": \"5e001\",\n" +
            "        \"unitType\": 19,\n" +
            "        \"order\": 0\n" +
            "      },\n" +
            "      \"zones\": {\n" +
            "        \"z01\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Living\",\n" +
            "          \"number\": 1,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z02\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Kitchen\",\n" +
            "          \"number\": 2,\n" +
            "          \"rssi\": 97,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 75\n" +
            "        },\n" +
            "        \"z03\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Master Bed\",\n" +
            "          \"number\": 3,\n" +
            "          \"rssi\": 102,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 75\n" +
            "        },\n" +
            "        \"z04\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Bedroom 1\",\n" +
            "          \"number\": 4,\n" +
            "          \"rssi\": 104,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 75\n" +
            "        },\n" +
            "        \"z05\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Workshop\",\n" +
            "          \"number\": 5,\n" +
            "          \"rssi\": 103,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z06\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Games\",\n" +
            "          \"number\": 6,\n" +
            "          \"rssi\": 101,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 50\n" +
            "        },\n" +
            "        \"z07\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Movie\",\n" +
            "          \"number\": 7,\n" +
            "          \"rssi\": 100,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z08\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 22.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 1,\n" +
            "          \"name\": \"Study\",\n" +
            "          \"number\": 8,\n" +
            "          \"rssi\": 97,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 1,\n" +
            "          \"value\": 80\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "  },\n" +
            "  \"snapshots\": {},\n"

    /**
     * One-unit aircon opening. applyConfig chooses it when hasAircons and compact are set and
     * fullConfig is not, and applyZone10eConfig always uses it. ac1 lists eight zones, matching
     * noOfZones, all with type 0 and motionConfig 0. Its uid is the mid written by midFooter. It
     * differs from airconsSingleConfig in myZone (0 here, 5 there), in the zone types, and in the
     * setTemp and motion of z07. It also has newlines where that fragment has none.
     */
    private val airconsAltConfig = "{\n" +
            "  \"aircons\": {\n" +
            "    \"ac1\": {\n" +
            "      \"info\": {\n" +
            "        \"activationCodeStatus\": \"noCode\",\n" +
            "        \"airconErrorCode\": \"\",\n" +
            "        \"cbFWRevMajor\": 7,\n" +
            "        \"cbFWRevMinor\": 8,\n" +
            "        \"constant1\": 1,\n" +
            "        \"constant2\": 2,\n" +
            "        \"constant3\": 0,\n" +
            "        \"countDownToOff\": 0,\n" +
            "        \"countDownToOn\": 0,\n" +
            "        \"fan\": \"high\",\n" +
            "        \"filterCleanStatus\": 0,\n" +
            "        \"freshAirStatus\": \"none\",\n" +
            "        \"mode\": \"cool\",\n" +
            "        \"myZone\": 0,\n" +
            "        \"name\": \"Aircon\",\n" +
            "        \"noOfConstants\": 2,\n" +
            "        \"noOfZones\": 8,\n" +
            "        \"rfSysID\": 16,\n" +
            "        \"setTemp\": 24.0,\n" +
            "        \"state\": \"on\",\n" +
            "        \"uid\": \"001ec0d38259\",\n" +
            "        \"unitType\": 20,\n" +
            "        \"order\": 0\n" +
            "      },\n" +
            "      \"zones\": {\n" +
            "        \"z01\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 0,\n" +
            "          \"name\": \"Lounge\",\n" +
            "          \"number\": 1,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 25.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 20\n" +
            "        },\n" +
            "        \"z02\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 22.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 0,\n" +
            "          \"name\": \"Kitchen\",\n" +
            "          \"number\": 2,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 24.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z03\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 22.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 1,\n" +
            "          \"motionConfig\": 0,\n" +
            "          \"name\": \"Theatre\",\n" +
            "          \"number\": 3,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 20.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 5\n" +
            "        },\n" +
            "        \"z04\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 0,\n" +
            "          \"name\": \"Master Bed\",\n" +
            "          \"number\": 4,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 20.0,\n" +
            "          \"state\": \"close\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z05\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 21.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 5,\n" +
            "          \"motionConfig\": 0,\n" +
            "          \"name\": \"Bed 1\",\n" +
            "          \"number\": 5,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 22.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 40\n" +
            "        },\n" +
            "        \"z06\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 20.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 0,\n" +
            "          \"name\": \"Bed 2\",\n" +
            "          \"number\": 6,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 18.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z07\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 22.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 0,\n" +
            "          \"name\": \"Bed 3\",\n" +
            "          \"number\": 7,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 26.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 100\n" +
            "        },\n" +
            "        \"z08\": {\n" +
            "          \"error\": 0,\n" +
            "          \"maxDamper\": 100,\n" +
            "          \"measuredTemp\": 22.0,\n" +
            "          \"minDamper\": 0,\n" +
            "          \"motion\": 0,\n" +
            "          \"motionConfig\": 0,\n" +
            "          \"name\": \"Study\",\n" +
            "          \"number\": 8,\n" +
            "          \"rssi\": 0,\n" +
            "          \"setTemp\": 23.0,\n" +
            "          \"state\": \"open\",\n" +
            "          \"type\": 0,\n" +
            "          \"value\": 40\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "  },\n" +
            "  \"snapshots\": {},\n"

    /**
     * One-unit opening chosen when hasAircons is set and both fullConfig and compact are off. Its
     * ac1 is the same as in airconsAltConfig apart from myZone 5, type 1 on zones 5 to 8, and z07
     * with setTemp 24.0 and motion 1. It is written with no newlines, which JSON does not mind.
     * Like the other unit fragments, it closes the aircons map, adds an empty snapshots map and
     * ends with a comma, so the rest of the assembly is the same whichever unit block was picked.
     */
    private val airconsSingleConfig = "{" +
            "  \"aircons\": {" +
            "    \"ac1\": {" +
            "      \"info\": {" +
            "        \"activationCodeStatus\": \"noCode\"," +
            "        \"airconErrorCode\": \"\"," +
            "        \"cbFWRevMajor\": 7," +
            "        \"cbFWRevMinor\": 8," +
            "        \"constant1\": 1," +
            "        \"constant2\": 2," +
            "        \"constant3\": 0," +
            "        \"countDownToOff\": 0," +
            "        \"countDownToOn\": 0," +
            "        \"fan\": \"high\"," +
            "        \"filterCleanStatus\": 0," +
            "        \"freshAirStatus\": \"none\"," +
            "        \"mode\": \"cool\"," +
            "        \"myZone\": 5," +
            "        \"name\": \"Aircon\"," +
            "        \"noOfConstants\": 2," +
            "        \"noOfZones\": 8," +
            "        \"rfSysID\": 16," +
            "        \"setTemp\": 24.0," +
            "        \"state\": \"on\"," +
            "        \"uid\": \"001ec0d38259\"," +
            "        \"unitType\": 20," +
            "        \"order\": 0" +
            "      }," +
            "      \"zones\": {" +
            "        \"z01\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 20.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 0," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Lounge\"," +
            "          \"number\": 1," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 25.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 0," +
            "          \"value\": 20" +
            "        }," +
            "        \"z02\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 22.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 0," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Kitchen\"," +
            "          \"number\": 2," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 24.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 0," +
            "          \"value\": 100" +
            "        }," +
            "        \"z03\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 22.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 0," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Theatre\"," +
            "          \"number\": 3," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 20.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 0," +
            "          \"value\": 5" +
            "        }," +
            "        \"z04\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 20.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 0," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Master Bed\"," +
            "          \"number\": 4," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 20.0," +
            "          \"state\": \"close\"," +
            "          \"type\": 0," +
            "          \"value\": 100" +
            "        }," +
            "        \"z05\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 21.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 5," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Bed 1\"," +
            "          \"number\": 5," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 22.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 1," +
            "          \"value\": 40" +
            "        }," +
            "        \"z06\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 20.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 0," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Bed 2\"," +
            "          \"number\": 6," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 18.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 1," +
            "          \"value\": 100" +
            "        }," +
            "        \"z07\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 22.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 1," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Bed 3\"," +
            "          \"number\": 7," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 24.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 1," +
            "          \"value\": 100" +
            "        }," +
            "        \"z08\": {" +
            "          \"error\": 0," +
            "          \"maxDamper\": 100," +
            "          \"measuredTemp\": 22.0," +
            "          \"minDamper\": 0," +
            "          \"motion\": 0," +
            "          \"motionConfig\": 0," +
            "          \"name\": \"Study\"," +
            "          \"number\": 8," +
            "          \"rssi\": 0," +
            "          \"setTemp\": 23.0," +
            "          \"state\": \"open\"," +
            "          \"type\": 1," +
            "          \"value\": 40" +
            "        }" +
            "      }" +
            "    }" +
            "  }," +
            "  \"snapshots\": {},"

    /**
     * Opens the system object with fixed dealer, PIN, name, revision and location fields. It stops
     * inside that object after a trailing comma, so whatever follows must add members and then
     * close both the system object and the outer object. applyConfig appends three groups of flag
     * lines and then a footer. applyZone10eConfig appends midFooter straight away, so its system
     * object has none of those flags.
     */
    private val systemHeader = "  \"system\": {\n" +
            "    \"dealerPhoneNumber\": \"1300000000\",\n" +
            "    \"myLightsDealerPhoneNumber\": \"\",\n" +
            "    \"myPlaceDealerPhoneNumber\": \"\",\n" +
            "    \"logoPIN\": \"1234\",\n" +
            "    \"myLightsLogoPIN\": \"\",\n" +
            "    \"myPlaceLogoPIN\": \"9876\",\n" +
            "    \"myAppRev\": \"15.1476\",\n" +
            "    \"name\": \"DemoSystem\",\n" +
            "    \"needsUpdate\": false,\n" +
            "    \"latitude\": -31.9525739,\n" +
            "    \"longitude\": 115.86104879999999,\n" +
            "    \"postCode\": \"6000\",\n" +
            "    \"country\": \"Australia\",\n"

    /**
     * Closing for the four-unit layout: its mid equals the ac1 uid in airconsFullConfig, and
     * noOfAircons is 4. It ends the system object and then the outer object with no trailing
     * comma, so it must be the last piece appended. applyConfig uses it whenever fullConfig is
     * set, whether or not hasAircons is. Its sysType is the value that stays in the store unless a
     * variant check after loading replaces it.
     */
    private val systemFooter = "    \"mid\": \"52001\",\n" +
            "    \"noOfAircons\": 4,\n" +
            "    \"noOfSnapshots\": 0,\n" +
            "    \"rid\": \"DEMO\",\n" +
            "    \"showMeasuredTemp\": false, \n" +
            "    \"sysType\": \"MyAir5\", \n" +
            "    \"tspIp\": \"192.168.1.3\", \n" +
            "    \"tspModel\": \"TSP Demo\"\n" +
            "  }\n" +
            "}"

    /**
     * Closing for the one-unit layout: mid equals the ac1 uid of airconsAltConfig and
     * airconsSingleConfig, noOfAircons is 1, and it ends both the system and outer objects.
     * applyConfig uses it whenever fullConfig is off, and applyZone10eConfig always uses it. Its
     * members appear in a different order from systemFooter's, which makes no difference to a JSON
     * object's content.
     */
    private val midFooter = "    \"mid\": \"001ec0d38259\",\n" +
            "    \"sysType\": \"MyAir5\",\n" +
            "    \"noOfAircons\": 1,\n" +
            "    \"noOfSnapshots\": 0,\n" +
            "    \"rid\": \"DEMO\",\n" +
            "    \"showMeasuredTemp\": false, \n" +
            "    \"tspIp\": \"192.168.1.3\", \n" +
            "    \"tspModel\": \"TSP Demo\"\n" +
            "  }\n" +
            "}\n"

    /**
     * Adds two top-level members at once: myAddOns, with one bridge entry and its order list, and
     * mySensors, with four sensor entries. sensorsOrder names the same four ids as the sensors
     * map, in a different sequence from the map's key order. applyConfig appends it whenever
     * hasThings is set. That includes compact runs, where the things fragment itself is left out.
     * It sits after the monitors fragment and before systemHeader, and ends with a comma.
     */
    private val addOnsSensorsConfig = " \"myAddOns\": {\n" +
            "    \"hueBridges\": {\n" +
            "      \"001788b19af1\": {\n" +
            "        \"ipAddress\": \"192.168.1.100\",\n" +
            "        \"modelNumber\": \"BSB002\"\n" +
            "      }\n" +
            "    },\n" +
            "    \"hueBridgesOrder\": [\n" +
            "      \"001788b19af1\"\n" +
            "    ]\n" +
            "  }," +
            "\"mySensors\": {\n" +
            "    \"sensors\": {\n" +
            "      \"00:17:88:01:08:63:76:8e-02\": {\n" +
            "        \"battery\": 100,\n" +
            "        \"dark\": false,\n" +
            "        \"daylight\": true,\n" +
            "        \"enabled\": true,\n" +
            "        \"id\": \"00:17:88:01:08:63:76:8e-02\",\n" +
            "        \"lightLevel\": 24769,\n" +
            "        \"lightLevelString\": \"bright\",\n" +
            "        \"minutesFromLastPresence\": 0,\n" +
            "        \"name\": \"Backyard\",\n" +
            "        \"presence\": false,\n" +
            "        \"reachable\": true,\n" +
            "        \"temperature\": 23.08,\n" +
            "        \"type\": \"HueSensor\"\n" +
            "      },\n" +
            "      \"00:17:88:01:08:63:6e:e8-02\": {\n" +
            "        \"battery\": 100,\n" +
            "        \"dark\": true,\n" +
            "        \"daylight\": false,\n" +
            "        \"enabled\": true,\n" +
            "        \"id\": \"00:17:88:01:08:63:6e:e8-02\",\n" +
            "        \"lightLevel\": 0,\n" +
            "        \"lightLevelString\": \"dark\",\n" +
            "        \"minutesFromLastPresence\": 48,\n" +
            "        \"name\": \"Home office\",\n" +
            "        \"presence\": false,\n" +
            "        \"reachable\": true,\n" +
            "        \"temperature\": 24.65,\n" +
            "        \"type\": \"HueSensor\"\n" +
            "      },\n" +
            "      \"00:17:88:01:06:f6:0d:a0-02\": {\n" +
            "        \"battery\": 100,\n" +
            "        \"dark\": true,\n" +
            "        \"daylight\": false,\n" +
            "        \"enabled\": true,\n" +
            "        \"id\": \"00:17:88:01:06:f6:0d:a0-02\",\n" +
            "        \"lightLevel\": 9508,\n" +
            "        \"lightLevelString\": \"dim\",\n" +
            "        \"minutesFromLastPresence\": 24,\n" +
            "        \"name\": \"Front door\",\n" +
            "        \"presence\": false,\n" +
            "        \"reachable\": true,\n" +
            "        \"temperature\": 26.05,\n" +
            "        \"type\": \"HueSensor\"\n" +
            "      },\n" +
            "      \"00:17:88:01:06:f6:17:d7-02\": {\n" +
            "        \"battery\": 100,\n" +
            "        \"dark\": true,\n" +
            "        \"daylight\": false,\n" +
            "        \"enabled\": true,\n" +
            "        \"id\": \"00:17:88:01:06:f6:17:d7-02\",\n" +
            "        \"lightLevel\": 8276,\n" +
            "        \"lightLevelString\": \"dim\",\n" +
            "        \"minutesFromLastPresence\": 2,\n" +
            "        \"name\": \"Hallway\",\n" +
            "        \"presence\": false,\n" +
            "        \"reachable\": true,\n" +
            "        \"temperature\": 22.75,\n" +
            "        \"type\": \"HueSensor\"\n" +
            "      }\n" +
            "    },\n" +
            "    \"sensorsOrder\": [\n" +
            "      \"00:17:88:01:08:63:76:8e-02\",\n" +
            "      \"00:17:88:01:06:f6:17:d7-02\",\n" +
            "      \"00:17:88:01:06:f6:0d:a0-02\",\n" +
            "      \"00:17:88:01:08:63:6e:e8-02\"\n" +
            "    ]\n" +
            "  },"

    /**
     * Assembles one demo JSON text from the flags and loads it into MasterStore. hasAircons,
     * hasLights and hasThings choose which parts are present. fullConfig picks the four-unit
     * aircon block and the matching footer. compact picks the one-unit alt block when fullConfig
     * is off, and also drops both the scenes tied to lights or things and the things block.
     * altThings only swaps which things block is used. When AppUtils.isAnywair() is true, every
     * flag is ignored and one fixed inline text is loaded instead.
     */
    fun applyConfig(
        context: Context, fullConfig: Boolean, compact: Boolean, hasAircons: Boolean,
        hasLights: Boolean, hasThings: Boolean, altThings: Boolean
    ) {
        // Assigned exactly once in each branch below, which Kotlin enforces for a val without an
        // initializer, so every path reaches the load with a complete text.
        val config: String
        // Checked before any flag. The inline text is chosen only by AppUtils.isAnywair(), while
        // the sysType override after loading tests getAppVariant() for the text anywair, so the
        // two decisions come from different calls.
        if (AppUtils.isAnywair()) {
            // Complete JSON with its own outer braces and system object, so no fragment or footer
            // is added to it. ac1 lists eight zones. The lights, things and monitors sections are
            // present but empty. myScenes holds an undo scene plus four timed scenes, and their
            // scenesOrder runs s10001, s10005, s10002, s10003 rather than key order. Its system
            // block carries sysType anywAiR, hasAircons true, and hasLights and hasThings false,
            // whatever flags were passed.
            config =
                "{\"aircons\":{\"ac1\":{\"info\":{\"activationCodeStatus\":\"noCode\",\"airconErrorCode\":\"\",\"cbFWRevMajor\":8,\"cbFWRevMinor\":64,\"cbType\":50,\"climateControlModeIsRunning\":false,\"constant1\":1,\"constant2\":0,\"constant3\":0,\"countDownToOff\":0,\"countDownToOn\":0,\"fan\":\"auto\",\"filterCleanStatus\":0,\"freshAirStatus\":\"none\",\"mode\":\"cool\",\"myAutoModeCurrentSetMode\":\"cool\",\"myAutoModeIsRunning\":false,\"myZone\":2,\"name\":\"AC\",\"noOfConstants\":1,\"noOfZones\":8,\"quietNightModeIsRunning\":false,\"rfSysID\":7,\"setTemp\":24.0,\"state\":\"off\",\"uid\":\"01000\",\"unitType\":19},\"zones\":{\"z01\":{\"error\":0,\"maxDamper\":100,\"measuredTemp\":21.9,\"minDamper\":0,\"motion\":0,\"motionConfig\":1,\"name\":\"Lounge\",\"number\":1,\"rssi\":76,\"setTemp\":26.0,\"state\":\"open\",\"tempSensorClash\":false,\"type\":1,\"value\":5},\"z02\":{\"error\":1,\"maxDamper\":100,\"measuredTemp\":21.1,\"minDamper\":0,\"motion\":0,\"motionConfig\":1,\"name\":\"Living\",\"number\":2,\"rssi\":59,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"type\":1,\"value\":100},\"z03\":{\"error\":0,\"maxDamper\":100,\"measuredTemp\":17.2,\"minDamper\":0,\"motion\":0,\"motionConfig\":1,\"name\":\"Theatre\",\"number\":3,\"rssi\":81,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"type\":1,\"value\":5},\"z04\":{\"error\":0,\"maxDamper\":100,\"measuredTemp\":0.0,\"minDamper\":0,\"motion\":0,\"motionConfig\":1,\"name\":\"Master bed\",\"number\":4,\"rssi\":0,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"type\":0,\"value\":50},\"z05\":{\"error\":0,\"maxDamper\":100,\"measuredTemp\":22.5,\"minDamper\":0,\"motion\":0,\"motionConfig\":1,\"name\":\"Study room\",\"number\":5,\"rssi\":76,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"type\":1,\"value\":5},\"z06\":{\"error\":0,\"maxDamper\":100,\"measuredTemp\":22.9,\"minDamper\":0,\"motion\":0,\"motionConfig\":1,\"name\":\"Bed 2\",\"number\":6,\"rssi\":48,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"type\":1,\"value\":90},\"z07\":{\"error\":0,\"maxDamper\":100,\"measuredTemp\":21.2,\"minDamper\":0,\"motion\":0,\"motionConfig\":1,\"name\":\"Bed 3\",\"number\":7,\"rssi\":91,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"type\":1,\"value\":5},\"z08\":{\"error\":0,\"maxDamper\":100,\"measuredTemp\":21.2,\"minDamper\":0,\"motion\":0,\"motionConfig\":1,\"name\":\"Bed 3\",\"number\":8,\"rssi\":69,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"type\":1,\"value\":5}}}},\"myLights\":{\"alarms\":{},\"alarmsOrder\":[],\"groups\":{},\"groupsOrder\":[],\"lights\":{},\"system\":{}},\"myMonitors\":{\"monitors\":{},\"monitorsOrder\":[]},\"myScenes\":{\"scenes\":{\"s0\":{\"aircons\":{\"ac1\":{\"info\":{\"fan\":\"auto\",\"freshAirStatus\":\"none\",\"mode\":\"cool\",\"myZone\":2,\"name\":\"AC\",\"setTemp\":24.0,\"state\":\"on\",\"uid\":\"01000\"},\"zones\":{\"z01\":{\"motionConfig\":1,\"number\":1,\"setTemp\":26.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z02\":{\"motionConfig\":1,\"number\":2,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":100},\"z03\":{\"motionConfig\":1,\"number\":3,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z04\":{\"motionConfig\":1,\"number\":4,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":50},\"z05\":{\"motionConfig\":1,\"number\":5,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z06\":{\"motionConfig\":1,\"number\":6,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z07\":{\"motionConfig\":1,\"number\":7,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z08\":{\"motionConfig\":1,\"number\":8,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5}}}},\"id\":\"s0\",\"name\":\"MyUndo\"},\"s10001\":{\"activeDays\":65,\"airconStopTime\":780,\"airconStopTimeEnabled\":true,\"aircons\":{\"ac1\":{\"info\":{\"fan\":\"auto\",\"freshAirStatus\":\"none\",\"mode\":\"cool\",\"myZone\":2,\"name\":\"Aircon\",\"setTemp\":24.0,\"state\":\"on\",\"uid\":\"01000\"},\"zones\":{\"z01\":{\"motionConfig\":1,\"number\":1,\"setTemp\":26.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z02\":{\"motionConfig\":1,\"number\":2,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":100},\"z03\":{\"motionConfig\":1,\"number\":3,\"setTemp\":24.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z04\":{\"motionConfig\":1,\"number\":4,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":50},\"z05\":{\"motionConfig\":1,\"number\":5,\"setTemp\":24.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z06\":{\"motionConfig\":1,\"number\":6,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z07\":{\"motionConfig\":1,\"number\":7,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z08\":{\"motionConfig\":1,\"number\":8,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5}}}},\"id\":\"s10001\",\"lights\":{},\"myTimeEnabled\":false,\"name\":\"Summer AM\",\"startTime\":480,\"summary\":\"Days this scene will run:\\nSaturday, Sunday\\n\\nAircon: on, mode: cool, fan speed: auto, 24°C\\nopen zones:\\nLiving*, Master bed, Bed 2, Bed 3, Bed 3\",\"things\":{},\"timerEnabled\":true},\"s10002\":{\"activeDays\":65,\"airconStopTime\":690,\"airconStopTimeEnabled\":true,\"aircons\":{\"ac1\":{\"info\":{\"fan\":\"auto\",\"freshAirStatus\":\"none\",\"mode\":\"cool\",\"myZone\":7,\"name\":\"Aircon\",\"setTemp\":24.0,\"state\":\"on\",\"uid\":\"01000\"},\"zones\":{\"z01\":{\"motionConfig\":1,\"number\":1,\"setTemp\":26.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z02\":{\"motionConfig\":1,\"number\":2,\"setTemp\":24.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":100},\"z03\":{\"motionConfig\":1,\"number\":3,\"setTemp\":24.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z04\":{\"motionConfig\":1,\"number\":4,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":50},\"z05\":{\"motionConfig\":1,\"number\":5,\"setTemp\":24.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z06\":{\"motionConfig\":1,\"number\":6,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z07\":{\"motionConfig\":1,\"number\":7,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z08\":{\"motionConfig\":1,\"number\":8,\"setTemp\":22.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5}}}},\"id\":\"s10002\",\"lights\":{},\"myTimeEnabled\":false,\"name\":\"Winter morn\",\"startTime\":465,\"summary\":\"Days this scene will run:\\nSaturday, Sunday\\n\\nAircon: on, mode: cool, fan speed: auto, 22°C\\nopen zones:\\nMaster bed, Bed 2, Bed 3*, Bed 3\",\"things\":{},\"timerEnabled\":true},\"s10003\":{\"activeDays\":127,\"airconStopTime\":1215,\"airconStopTimeEnabled\":true,\"aircons\":{\"ac1\":{\"info\":{\"name\":\"AC\",\"state\":\"off\",\"uid\":\"01000\"},\"zones\":{}}},\"id\":\"s10003\",\"lights\":{},\"myTimeEnabled\":false,\"name\":\"Aircon off\",\"startTime\":1200,\"summary\":\"Days this scene will run:\\nMonday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday\\n\\nAircon: off\",\"things\":{},\"timerEnabled\":true},\"s10005\":{\"activeDays\":97,\"airconStopTime\":1140,\"airconStopTimeEnabled\":true,\"aircons\":{\"ac1\":{\"info\":{\"fan\":\"auto\",\"freshAirStatus\":\"none\",\"mode\":\"cool\",\"myZone\":2,\"name\":\"Aircon\",\"setTemp\":24.0,\"state\":\"on\",\"uid\":\"01000\"},\"zones\":{\"z01\":{\"motionConfig\":1,\"number\":1,\"setTemp\":26.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z02\":{\"motionConfig\":1,\"number\":2,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":100},\"z03\":{\"motionConfig\":1,\"number\":3,\"setTemp\":24.0,\"state\":\"open\",\"tempSensorClash\":false,\"value\":5},\"z04\":{\"motionConfig\":1,\"number\":4,\"setTemp\":24.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":50},\"z05\":{\"motionConfig\":1,\"number\":5,\"setTemp\":24.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z06\":{\"motionConfig\":1,\"number\":6,\"setTemp\":22.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z07\":{\"motionConfig\":1,\"number\":7,\"setTemp\":22.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5},\"z08\":{\"motionConfig\":1,\"number\":8,\"setTemp\":22.0,\"state\":\"close\",\"tempSensorClash\":false,\"value\":5}}}},\"id\":\"s10005\",\"lights\":{},\"myTimeEnabled\":false,\"name\":\"Summer PM\",\"startTime\":780,\"summary\":\"Days this scene will run:\\nFriday, Saturday, Sunday\\n\\nAircon: on, mode: cool, fan speed: auto, 24°C\\nopen zones:\\nLounge, Living*, Theatre\",\"things\":{},\"timerEnabled\":true}},\"scenesOrder\":[\"s10001\",\"s10005\",\"s10002\",\"s10003\"]},\"myThings\":{\"groups\":{},\"groupsOrder\":[],\"system\":{},\"things\":{}},\"snapshots\":{},\"system\":{\"aaServiceRev\":\"3.108\",\"allTspErrorCodes\":{},\"dealerPhoneNumber\":\"\",\"deviceIds\":[\"DEVICE_ID_1\",\"DEVICE_ID_2\",\"DEVICE_ID_3\"],\"deviceIdsV2\":{\"DEVICE_ID_1\":\"PUSH_TOKEN_1\",\"DEVICE_ID_3\":\"PUSH_TOKEN_3\",\"DEVICE_ID_2\":\"PUSH_TOKEN_2\"},\"drawLightsTab\":false,\"drawThingsTab\":false,\"hasAircons\":true,\"hasLights\":false,\"hasThings\":false,\"hasThingsBOG\":false,\"hasThingsLight\":false,\"logoPIN\":\"\",\"mid\":\"01000\",\"myAppRev\":\"2.772\",\"name\":\"Aircon\",\"needsUpdate\":false,\"noOfAircons\":1,\"noOfSnapshots\":0,\"rid\":\"REMOTE_ID_PLACEHOLDER\",\"showMeasuredTemp\":true,\"sysType\":\"anywAiR\",\"tspErrorCode\":\"noError\",\"tspIp\":\"192.168.0.107\",\"tspModel\":\"PIC7GS8\",\"versions\":{}}}"
        } else {

            // Starts the text with the outer brace and the aircons member, and has to come first
            // because every later fragment expects to follow an open object. fullConfig takes
            // precedence over compact here. With hasAircons off, the empty header is used and both
            // of those flags are ignored at this step, though compact still acts on the scene and
            // things choices further down.
            var json =
                if (hasAircons) { // add aircon data first
                    // Worked cases: fullConfig false and compact true give airconsAltConfig.
                    // fullConfig false and compact false give airconsSingleConfig. fullConfig true
                    // gives airconsFullConfig even when compact is true, and that compact value
                    // still removes the scenes and things blocks later.
                    if (fullConfig) airconsFullConfig
                    else if (compact) airconsAltConfig else airconsSingleConfig
                } else airconsHeader
            // Lights go straight after aircons. The fragment brings its own groups, one scene and
            // a system object inside myLights, separate from the myScenes member chosen next.
            if (hasLights) {
                // The fragment already ends with a comma, so nothing needs inserting before the
                // next append.
                json += lightsConfig
            }
            // Picks at most one myScenes fragment. With neither lights nor things, scenes appear
            // only when aircons are present, and then they use the welcome set. With lights or
            // things, scenesConfig is added unless compact is on. Example: hasAircons true with
            // both others false gives scenesWelcomeConfig whatever compact is. hasLights true with
            // compact true gives no myScenes member. All three type flags false also give none.
            if (!hasLights && !hasThings) {
                // Without aircons, lights or things, the text has no scenes at all: just the empty
                // aircons header, monitors, the system block and a footer.
                if (hasAircons) {
                    // getAppVariant() may return null. The safe call then yields null, which does
                    // not equal true, so a missing variant counts as not ezone. Every variant test
                    // in this class uses the same pattern and treats null the same way.
                    if (ActivityMain.getAppVariant()?.contains("ezone") == true) {
                        // A plain text replacement over the whole fragment, not a JSON edit. Each
                        // name occurs once, as the name of s1 and of s2, so only those two scene
                        // names change, to ezWelcome and ezGoodbye. Putting either text anywhere
                        // else in the fragment would rename it there too.
                        json += scenesWelcomeConfig.replace("MyWelcome", "ezWelcome").replace("MyGoodbye", "ezGoodbye")
                    } else {
                        // Other variants keep the MyWelcome and MyGoodbye names exactly as written
                        // in the fragment.
                        json += scenesWelcomeConfig
                    }
                }
            } else if (!compact) {
                // Reached when lights or things are on and compact is off. The fragment's light
                // and thing keys refer to ids in lightsConfig and the things fragments, but it is
                // added whichever of the two is on. With only hasLights set, it still carries its
                // thing entries.
                json += scenesConfig
            }
            // Things need both hasThings and a non-compact run. With compact on, the system flags
            // still report hasThings true and the sensors fragment is still added below, but no
            // myThings member is in the text.
            if (hasThings && !compact) {
                // The two choices differ only in one thing's channelDipState, so altThings changes
                // nothing else in the loaded data.
                json += if (altThings) thingsAltConfig else thingsConfig
            }
            // Monitors are appended on every run of this branch, with or without aircons, lights
            // or things. For variants containing ezone, the text MyAir: is removed from the
            // fragment first.
            json += if (ActivityMain.getAppVariant()?.contains("ezone") == true)
                // replace removes every match of the exact text, and the fragment has one, in
                // n10001's autoActionSummary. There the heading, a newline, MyAir:, a newline and
                // the Aircon line become the heading, two newlines and the Aircon line. The word
                // Aircon: stays because it does not contain MyAir:.
                monitorsConfig.replace("MyAir:", "")
            else monitorsConfig
            // Add-ons and sensors follow monitors and depend on hasThings alone, ignoring compact.
            if (hasThings) {
                // The fragment contributes two members at once, and its closing comma lets
                // systemHeader follow directly.
                json += addOnsSensorsConfig
            }
            // From here on the text is inside the system object. systemHeader leaves it open after
            // a comma, each flag line below ends with a comma, and the footer appended last
            // supplies the final members and both closing braces.
            json += systemHeader
            // Reports hasAircons exactly as passed in, not from which aircon block was chosen.
            json += if (hasAircons) "    \"hasAircons\": true,\n" else "    \"hasAircons\": false,\n"
            // hasLights true writes drawLightsTab and hasLights as true. The false branch also
            // writes hasThingsLight false. The things group below always writes that key as false
            // as well, so with hasLights off the system object lists hasThingsLight twice with the
            // same value.
            json += if (hasLights) "    \"drawLightsTab\": true,\n    \"hasLights\": true,\n"
            else "    \"drawLightsTab\": false,\n    \"hasThingsLight\": false,\n    \"hasLights\": false,\n"
            // drawThingsTab is true when hasThings is set, and otherwise only when both hasAircons
            // and hasLights are set. Example: aircons and lights on, things off gives
            // drawThingsTab true with hasThings false. Aircons on and the other two off gives
            // false. The infix and evaluates both operands, which changes nothing for two plain
            // Boolean values.
            json += if (hasThings) {
                "    \"drawThingsTab\": true,\n    \"hasThings\": true,\n    \"hasThingsBOG\": true,\n    \"hasThingsLight\": false,\n"
            } else {
                (if (hasAircons and hasLights) "    \"drawThingsTab\": true,\n" else "    \"drawThingsTab\": false,\n") +
                        "    \"hasThings\": false,\n    \"hasThingsBOG\": false,\n    \"hasThingsLight\": false,\n"
            }
            // Closes the text. fullConfig picks the footer that declares four units, matching
            // airconsFullConfig, and otherwise the one-unit footer. The choice depends only on
            // fullConfig, not on hasAircons. Because the footer ends both objects, anything
            // appended after this line would fall outside the document.
            config = json + if (fullConfig) systemFooter else midFooter
        }

        // All store writes, the load and the onDataLoaded call run while holding the monitor of
        // the MasterStore class object. So they do not interleave with any other code
        // synchronizing on that same object, applyZone10eConfig included. The JSON is built before
        // taking the lock, which keeps the locked section to the store updates.
        synchronized(MasterStore::class.java) {
            // The same instance receives every field write below and performs the load, so all
            // changes land on one object.
            val masterStore = MasterStore.getInstance()
            // updateState is set to 1 before anything else in the store changes. This class writes
            // the value and never reads it.
            MasterStore.updateState.set(1)
            // The fixed local address written here is passed again to loadFromJson below, so the
            // two must be changed together to stay equal.
            masterStore.ipAddress = "192.168.0.2"
            // Empties the aircon map before loading, so at that point it no longer holds units
            // from a previous demo, such as ac2 to ac4 left by the four-unit layout before a
            // one-unit reload.
            masterStore.masterData.aircons.clear()

            // update sunset time
            masterStore.apply { sunsetTime = "06:47 PM" }
            // The same sunset text goes on the store and on the lights system object, and
            // lightsConfig carries that text too, so all three agree. The !! throws
            // NullPointerException if myLights.system is null at this moment, before any loading,
            // which ends the call with nothing loaded and releases the lock.
            masterStore.masterData.myLights.system!!.sunsetTime = "06:47 PM"

            // delayUpdatePending is cleared immediately before the load. This class only clears it
            // and never sets it.
            MasterStore.delayUpdatePending.set(false)
            // Parses the assembled text into the store. Every fragment choice above only affects
            // what this call receives. The two false arguments are the same on every call in this
            // class.
            masterStore.loadFromJson(context, config, "192.168.0.2", false, false)
            // Runs after the load, so the value set here is what stays in sysType even though the
            // JSON brings its own: MyAir5 from the footers or anywAiR from the inline text. ezone
            // is tested first, so a variant containing both ezone and anywair gets e-zone. With
            // neither, the loaded value stays.
            if (ActivityMain.getAppVariant()?.contains("ezone") == true)
                masterStore.masterData.system.sysType = "e-zone"
            else if (ActivityMain.getAppVariant()?.contains("anywair") == true)
                // This test reads the variant name, separately from the isAnywair call that chose
                // the inline text above.
                masterStore.masterData.system.sysType = "anywAiR"

            // Called last and still under the lock, once aircons, sunset time and sysType hold
            // their final values.
            AirconFunctions.onDataLoaded()
        }
    }

    /**
     * Loads a one-unit demo whose system type is forced to zone10e. It joins airconsAltConfig, one
     * of two scene fragments, systemHeader and midFooter, so the text has no lights, things,
     * monitors or sensors. Its system object lacks the hasAircons and draw-tab flags that
     * applyConfig writes. isAlt selects both the scene fragment and the unitType written on ac1
     * afterwards. Unlike applyConfig, it does not check isAnywair or the variant, and leaves the
     * sunset time alone.
     */
    fun applyZone10eConfig(context: Context, isAlt: Boolean) {

        // Order matters: the aircon fragment opens the outer object, the scenes attach to its
        // trailing comma, systemHeader opens the system object, and midFooter closes both.
        // Example: isAlt true gives airconsAltConfig, then scenesAltConfig, then systemHeader,
        // then midFooter.
        val config =
            airconsAltConfig + (if (isAlt) scenesAltConfig else scenesMorningConfig) + systemHeader + midFooter

        // Same lock as applyConfig, so the two methods never run their store updates at the same
        // time.
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // Same preparation order as applyConfig: updateState first, then the address, then the
            // emptied aircon map, then the cleared flag, then the load.
            MasterStore.updateState.set(1)
            // Kept equal to the address argument given to loadFromJson below.
            masterStore.ipAddress = "192.168.0.2"

            // The aircon map is empty before this load, so any earlier units, such as ac2 to ac4
            // from the four-unit demo, are gone at that point.
            masterStore.masterData.aircons.clear()

            // Cleared right before the load, as in applyConfig.
            MasterStore.delayUpdatePending.set(false)
            // Receives the same two trailing false arguments as the load in applyConfig.
            masterStore.loadFromJson(context, config, "192.168.0.2", false, false)

            // Set after the load, so zone10e replaces the MyAir5 sysType that midFooter carries.
            masterStore.masterData.system.sysType = "zone10e"
            // isAlt writes unitType 50, otherwise 26, replacing the 20 given in airconsAltConfig.
            // The !! throws NullPointerException if no ac1 entry exists after loading. ac1 is the
            // unit key in airconsAltConfig, so renaming that key there needs the same change here.
            if (isAlt)
                masterStore.masterData.aircons["ac1"]!!.info.unitType = 50
            else
                masterStore.masterData.aircons["ac1"]!!.info.unitType = 26
            // Notified last, after sysType and unitType are set and while the lock is still held.
            AirconFunctions.onDataLoaded()
        }
    }
}
