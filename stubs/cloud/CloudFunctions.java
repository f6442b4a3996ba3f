// Stand-in backend (not a library class): the Cloud Functions the app calls, run in-process on the
// stand-in Firestore and Messaging.
// - notificationSenderV3 {notificationData: JSON, tokens} and notificationSenderV2 {flat fields...,
//   tokens}: deliver the data to each token and answer the tokens that no device holds.
// - pairTspWithCode (JSON {tspId, code}): a code is an unused document pairingCodes/{code} (issued
//   by the membership service); pairing marks it used for the tsp and makes the tsp's
//   allowedAccessList/{tspId} status ActiveMember. Answers "Success" or why not.
// - validateHueBridgeSerialNumber (serial): true for a bridge serial, 12 hex digits (its MAC).
package cloud;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CloudFunctions {
    private CloudFunctions() {}

    /** Runs the named function on plain JSON values; an unknown name is IllegalArgumentException. */
    public static Object call(String name, Object data) {
        switch (name) {
            case "notificationSenderV3":
            case "notificationSenderV2":
                return sendNotification((Map<?, ?>) data, name.endsWith("V3"));
            case "pairTspWithCode":
                Map<?, ?> request = new Gson().fromJson(String.valueOf(data), Map.class);
                return pairTspWithCode(String.valueOf(request.get("tspId")), String.valueOf(request.get("code")));
            case "validateHueBridgeSerialNumber":
                return data instanceof String && ((String) data).matches("[0-9A-Fa-f]{12}");
            default:
                throw new IllegalArgumentException("NOT_FOUND: no function " + name);
        }
    }

    private static List<String> sendNotification(Map<?, ?> request, boolean v3) {
        Map<String, String> payload = new HashMap<>();
        for (Map.Entry<?, ?> e : request.entrySet()) {
            if (!"tokens".equals(e.getKey()) && e.getValue() != null) payload.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        if (v3 && !payload.containsKey("notificationData")) throw new IllegalArgumentException("INVALID_ARGUMENT: no notificationData");
        List<String> invalid = new ArrayList<>();
        Object tokens = request.get("tokens");
        if (tokens instanceof List) {
            for (Object token : (List<?>) tokens) {
                if (!FirebaseMessaging.getInstance().deliver(String.valueOf(token), payload)) invalid.add(String.valueOf(token));
            }
        }
        return invalid;
    }

    /** Pairs a tsp with a membership code; shared with the membership service's stand-in. */
    public static synchronized String pairTspWithCode(String tspId, String code) {
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        Map<String, Object> issued = read(store, "pairingCodes", code);
        if (issued == null) return "Invalid code";
        Object pairedWith = issued.get("tspId");
        if (pairedWith != null && !tspId.equals(pairedWith)) return "Code already used";
        Map<String, Object> used = new HashMap<>(issued);
        used.put("tspId", tspId);
        store.collection("pairingCodes").document(code).set(used);
        Map<String, Object> access = new HashMap<>();
        access.put("status", "ActiveMember");
        store.collection("allowedAccessList").document(tspId).set(access);
        return "Success";
    }

    private static Map<String, Object> read(FirebaseFirestore store, String collection, String id) {
        return store.collection(collection).document(id).get().getResult().getData();
    }
}
