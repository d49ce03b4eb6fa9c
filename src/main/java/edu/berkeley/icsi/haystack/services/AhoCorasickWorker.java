/*
 * Runs as a thread that scans outgoing flow payloads for the signature strings of one container
 * and records matches as privacy leaks. Other threads queue flows with addFlow. run waits until
 * IntelligenceService holds the container, then builds the trie and polls the queue. It rebuilds
 * the trie when the container reports an update, searches each flow's processed out string,
 * filters out self-matches, and stores a PrivacyEntry in GlobalState.privayLeaks. The loop ends
 * once alive is cleared or GlobalState.STOP is set.
 */
package edu.berkeley.icsi.haystack.services;

import android.content.Context;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.piiLeaks.PrivacyEntry;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.utils.AhoCorasick;
import edu.berkeley.icsi.haystack.utils.FlowEntry;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Aho Corasick worker thread
 *
 */
public class AhoCorasickWorker implements Runnable {

    private String TAG = "Haystack.AhoWorker_";
    private static final boolean DEBUG=false;
    private static final boolean VERBOSE=false;
    /**
     * Static, so every worker uses the context passed to the most recently constructed one.
     */
    private static Context context;

    //This is accessed by a different thread
    public BlockingQueue<FlowEntry> flowProcessQueue = new ArrayBlockingQueue<FlowEntry>(50000);
    public final AhoCorasick parser = new AhoCorasick(false, "SYS");
    private int containerId = 0;
    private String containerName = "unknownContainer";
    /**
     * Volatile so that clearing it from another thread is seen by the loop in run.
     */
    public volatile boolean alive = true;

    public AhoCorasickWorker(Context context, int containerId) {
        this.containerId = containerId;
        AhoCorasickWorker.context = context;
        // Needs containerId already assigned. The name is also appended to TAG so log lines
        // identify the container.
        containerName = getContainerName();
        TAG += containerName;
    }

    private String getContainerName() {
       switch (containerId) {
           case Constants.ACCOUNTS_CONTAINER:
               return "AccountsContainer";
           case Constants.KEYWORDS_CONTAINER:
               return "KeywordsContainer";
           case Constants.LOCATION_CONTAINER:
               return "LocationContainer";
           case Constants.SYSTEM_CONTAINER:
               return "SystemContainer";
           case Constants.PACKAGE_CONTAINER:
               return "PackageContainer";
           case Constants.CONTACTS_CONTAINER:
               return "ContactsContainer";
           case Constants.NETWORKINFO_CONTAINER:
               return "NetworkContainer";
           default:
               return "UnknownContainer";
       }
    }

    /**
     * Add a flow to be processed.
     * 
     * @param flowEntry: Flow
     */
    public void addFlow(FlowEntry flowEntry) {
        flowProcessQueue.add(flowEntry);
    }

    @Override
    public void run() {
        Log.i(TAG, "Starting Aho-Corasick worker.");

        // Polls every 1.5 s with no limit. While waiting, neither alive nor STOP is checked.
        while(IntelligenceService.getContainer(containerId) == null) {
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
                Log.e(TAG, "Waiting for IntelligentService to create container " + e.getMessage(), e);
            }
        }

        IntelligenceService.getSignature(containerId);
        try {
            parser.createTrie(IntelligenceService.getSignature(containerId));
        } catch (Exception e) {
            Log.i(TAG, "Error creating aho-corasick trie " + e.getMessage(), e);
        }

        try {
            // Called right after each createTrie, both here and on reload. An exception here is
            // only logged, and the loop still starts.
            parser.getFailure();
        } catch (Exception e) {
            Log.i(TAG, "Catching Failure in aho corasick worker: " + containerName + " --- > " + e.getMessage(), e);
        }

        while (alive && !GlobalState.STOP) {
            //Check if there is data in the queue
         
            if (flowProcessQueue.size() <= 0) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.e(TAG, "Exception sending Aho-Corasick worker to sleep. " + e.getMessage(), e);
                }
                continue;
            }

            //Reload the pattern if it is updated
            if (IntelligenceService.getContainer(containerId).updated()) {
                try {
                    parser.createTrie(IntelligenceService.getSignature(containerId));
                } catch (Exception e) {
                    Log.e(TAG, "Error creating aho-corasick trie " + e.getMessage(), e);
                }
                parser.getFailure();
            }

            FlowEntry flowEntry = null;
            try {                             
                flowEntry = flowProcessQueue.take();

                // Flows from Haystack itself are skipped but still release their reference, like
                // every taken flow.
                if (Constants.HAYSTACK_PACKAGE.equals(flowEntry.procName)) {
                  flowEntry.referenceCounter.decrementAndGet();
                  continue;
                }


                //Get string
                String outString = flowEntry.getProcessedOutString();

                //Search
                for (String result : parser.search(outString, false)) {
                    //Create privacy leak
                    //Get the name of the categories the signatures fall in
                    String type = IntelligenceService.getPrivacyLeakType(containerId, result);
                    // Built before procName is defaulted to "Unknown", so a null name appears as
                    // "null" in the key. Identical process, port, address, type and match give the
                    // same key.
                    String key = flowEntry.procName + ":" + flowEntry.destinationPort + ":" + flowEntry.destinationAddress + ":" + type + ":" + result;

                    //Flows without a package name are attributed to an unknown app
                    if (flowEntry.procName == null || flowEntry.procName.isEmpty()) {
                        flowEntry.procName = "Unknown";
                    }

                    // Account leak: Filter leaks from the app's own privacy list
                    if (type.startsWith("User Account")) {
                        // The account name is the text after the first '|', trimmed. For example,
                        // "User Account|Example" gives "Example". With no '|', accountName stays
                        // null, contains() throws, and the match is skipped.
                        String[] splitStr = type.split("\\|");
                        String procPackageName = PackageNameUtils.translatePackageName(flowEntry.procName, context);
                        String accountName = null;
                        if (splitStr.length > 1) {
                          accountName = splitStr[1].trim();
                        }
                        try {
                            // The match counts as the app's own account, and is skipped, when the
                            // account name equals the app's readable name or package name, or
                            // contains the readable name in lower case.
                            if (!procPackageName.equalsIgnoreCase(accountName) && !flowEntry.procName.equalsIgnoreCase(accountName) && !accountName.contains(procPackageName.toLowerCase())) {
                                // do nothing. not an empty-listed account.
                            } else {
                                // self account leak. Skip.
                                continue;
                            }
                        } catch ( Exception e) {
                            // account could not be checked. Skip.
                            continue;
                        }
                    }

                    // A match equal to the sending app's own package name is not a leak.
                    if(result != null && flowEntry.procName.equals(result))
                        continue;

                    // Filter leaks from the haystack app.
                    if (flowEntry.procName.equals(GlobalState.haystackPackageName)) {
                        continue;
                    }
                    // 6: package container
                    if (containerId == Constants.PACKAGE_CONTAINER && (result == flowEntry.procName || flowEntry.procName == null)) {
                        continue;
                    }

                    // Filter Play Store package name
                    if (result.equalsIgnoreCase("com.android.vending")) {
                        continue;
                    }
                    
              

                    //Create PII leak
                    String domain = "";
                    // domain stays empty when the flow has no DNS information.
                    if (null != flowEntry.dnsInfo) {
                        domain = flowEntry.dnsInfo.getFQDN();
                    }
                    String encryptionStatus = "Unencrypted";
                    if (flowEntry.isTls) {
                        encryptionStatus = "TLS";
                    }
                    String packageName_readable =  PackageNameUtils.translatePackageName(flowEntry.procName, context);
                    PrivacyEntry privacyEntry = new PrivacyEntry(GlobalState.vpn_session_uuid.toString(),
                            flowEntry.procName, packageName_readable,
                            flowEntry.sourcePort, flowEntry.destinationPort, flowEntry.destinationAddress,
                            domain,
                            type, result, encryptionStatus, flowEntry.protocolNumber, flowEntry.screenState,
                            -1, PackageNameUtils.getAppVersion(context, flowEntry.procName),
                            flowEntry.startTime);
                    // Only the first entry per key is kept, so repeats of the same leak do not
                    // overwrite it.
                    if (!GlobalState.privayLeaks.containsKey(key)) {
                        GlobalState.privayLeaks.put(key, privacyEntry);
                    }
                }
                // Decremented once, after all matches of this flow are handled.
                flowEntry.referenceCounter.decrementAndGet();
            } catch (Exception e) {
                Log.e(TAG, "Error in aho-corasick thread. " + e.getMessage(), e);
                // The error path decrements too, so every flow taken from the queue releases
                // exactly one reference. If take() itself fails, flowEntry is still null and
                // nothing is released.
                if (flowEntry != null) {
                    flowEntry.referenceCounter.decrementAndGet();
                }
            }

        }

        Log.i(TAG, "Aho-Corasick worker finished");
    }
}
