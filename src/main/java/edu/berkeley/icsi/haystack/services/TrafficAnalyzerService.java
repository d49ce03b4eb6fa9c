package edu.berkeley.icsi.haystack.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.containers.PassiveDNSTrafficEntry;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.protocolParsers.http.HTTPParser;
import edu.berkeley.icsi.haystack.protocolParsers.tls.TLSFlowParser;
import edu.berkeley.icsi.haystack.receivers.TrafficAnalyzerDBAlarmReceiver;
import edu.berkeley.icsi.haystack.utils.FlowEntry;
import edu.berkeley.icsi.haystack.utils.ProcNetParser;
import edu.berkeley.icsi.haystack.utils.dns.DNSAnswer;
import edu.berkeley.icsi.haystack.utils.dns.DNSError;
import edu.berkeley.icsi.haystack.utils.dns.DNSMessage;
import edu.berkeley.icsi.haystack.utils.dns.DNSQuestion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class TrafficAnalyzerService extends Service {
	
	private static final String TAG = "Haystack.TAS";
	private static final String TCP_TAG = "Haystack.TAS_TCP";
	private static final String UDP_TAG = "Haystack.TAS_UDP";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_TCP = false;
	private static final boolean DEBUG_UDP = false;
	
	private AlarmManager manager;
	private static Context context;
	private PendingIntent pendingIntent;
	private static boolean parserThreadAlive;
	private PackageManager pckMgr = null;
	
	Thread tcpParserThread = null, udpParserThread = null;
	List<AhoCorasickWorker> ahoCorasickWorkers = new ArrayList<AhoCorasickWorker>();
	
	@Override
	public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

	public static void processDnsResponses(ArrayList<byte[]> inPayloads, long startTime, int startPos) {
		
		// Starts at startPos so packets already parsed on earlier passes are skipped.
		for (int pos = startPos; pos < inPayloads.size(); ++pos) {
			
			byte[] curPacket = inPayloads.get(pos);
			DNSMessage dns;
			try {
				dns = new DNSMessage(curPacket);
			} catch (DNSError ex) {
				ex.printStackTrace();
				// A packet that fails to decode is skipped; the packets after it are still read.
				continue;
			}
			
			DNSQuestion[] dnsQuestions = dns.getDNSQuestions();
			DNSAnswer[] dnsAnswers = dns.getDNSAnswer();
			
			if (dnsQuestions != null && dnsAnswers != null) {
				String qName = "";
				String rrType = "";
				String rrData = "";
				String rrAlias = "";
				boolean isAQuery = false;
				long ttl = -1;
				
				// If several questions are A or AAAA, the last one's name is used for all answers.
				for (int i = 0 ; i < dnsQuestions.length ; i++) {
					// Only update for A and AAAA queries
					if (dnsQuestions[i].getRRType() == "A" || dnsQuestions[i].getRRType() == "AAAA") {
						qName = dnsQuestions[i].getQName();
						isAQuery = true;
					}
				}
				
				if (isAQuery) {
					for (int i = 0 ; i < dnsAnswers.length; i++) {
						rrData = "";
						rrType = "";
						ttl = -1;
						
						if (dnsAnswers[i].getRecordType() == "A" || dnsAnswers[i].getRecordType() == "AAAA") {
							
							rrData = dnsAnswers[i].getRRData();
							rrType = dnsAnswers[i].getRecordType();
							ttl = dnsAnswers[i].getTTL();
						
						} else if (dnsAnswers[i].getRecordType() == "CNAME") {
							// rrAlias is not cleared per answer, so a CNAME seen earlier in the
							// answer list is attached to every later A or AAAA entry.
							rrAlias = dnsAnswers[i].getRRData();
						}
						
						if (qName != null && qName != "" && qName != " " && 
							rrData != null && rrData != "" && rrData != " ") {
							PassiveDNSTrafficEntry dnsEntry = new PassiveDNSTrafficEntry(qName, startTime, ttl, rrType, rrAlias);
							// Keyed by the resolved address so flows can look up DNS info by
							// destination address; a later answer for the same address replaces
							// the earlier entry.
							GlobalState.dnsTrafficCache.put(rrData, dnsEntry);
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		
		try {
			tcpParserThread.interrupt();
			
			udpParserThread.interrupt();
			
			parserThreadAlive = false;
			for (AhoCorasickWorker worker : ahoCorasickWorkers) {
				worker.alive = false;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Interrupt thread error: " + ex.getMessage(), ex);
		}
		
		// Cancels the repeating DB alarm set up in onStart.
		manager.cancel(pendingIntent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A start command while the threads run starts nothing more.
		if (tcpParserThread != null) {
			return;
		}
		// Stored statically before the threads start because the parser and processor classes read
		// it.
		context = getBaseContext();
		parserThreadAlive = true;
		
		tcpParserThread = new Thread(new TCPFlowParser(),  "TCPFlowParserThread");
		// MIN_PRIORITY + 1 is priority 2, so parsing yields to most other work in the app.
		tcpParserThread.setPriority(Thread.MIN_PRIORITY + 1);
		tcpParserThread.start();
		
		udpParserThread = new Thread(new UDPFlowParser(),  "UDPFlowParserThread");
		udpParserThread.setPriority(Thread.MIN_PRIORITY + 1);
		udpParserThread.start();
		
		Intent alarmIntent = new Intent(getBaseContext(), TrafficAnalyzerDBAlarmReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, alarmIntent, 0);
		
		pckMgr = getPackageManager();
		
		//Actually call the receiver with the given time interval
		manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Fires about every 10 s, first 10 s after start; ELAPSED_REALTIME does not wake the
		// device, and inexact repeats may be batched with other alarms.
		manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000L, 10000L, pendingIntent);
		
		// Update process map info 
		ProcNetParser.loadProcTcpAndPackageInfo(pckMgr);
		
		PreferenceManager.getDefaultSharedPreferences(this);
		
		// Initialize Haystack Regex threads
		ahoCorasickWorkers.add(new AhoCorasickWorker(context, Constants.SYSTEM_CONTAINER));
		ahoCorasickWorkers.add(new AhoCorasickWorker(context, Constants.NETWORKINFO_CONTAINER));
		ahoCorasickWorkers.add(new AhoCorasickWorker(context, Constants.CONTACTS_CONTAINER));
		ahoCorasickWorkers.add(new AhoCorasickWorker(context, Constants.ACCOUNTS_CONTAINER));
		ahoCorasickWorkers.add(new AhoCorasickWorker(context, Constants.PACKAGE_CONTAINER));
		ahoCorasickWorkers.add(new AhoCorasickWorker(context, Constants.KEYWORDS_CONTAINER));
		
		int i = 0;
		for (Runnable worker : ahoCorasickWorkers) {
			// Pre-increment names the threads AhoWorker-1 to AhoWorker-6.
			new Thread(worker, "AhoWorker-"+ ++i).start();
		}
    }

	private class UDPFlowParser implements Runnable {
		public UDPFlowParser() { }
		
		public void run() {
			
			Log.i(UDP_TAG, "UDPFlowParser Thread running");
			
			// number of passes over the flow maps before sleeping
			long passes = 0;
			while (true) {
		
				if (!parserThreadAlive || GlobalState.STOP) {
					Log.i(UDP_TAG, "UDP Thread killed");
					break;
				}
				// At most 5 back-to-back passes run; then the else
				// branch resets the count and sleeps 100 ms.
				if (passes < 5 && (GlobalState.activeUdpFlowMap.size() > 0 ||
								 GlobalState.offlineUdpFlowMap.size() > 0 )) {
					passes++;
					
					// Read all elements from the activeUdpFlowMap
					Set<Entry<String, FlowEntry>> entryList = GlobalState.activeUdpFlowMap.entrySet();
					Iterator<Entry<String, FlowEntry>> iter1 = entryList.iterator();
					
					while (iter1.hasNext()){
						Entry<String, FlowEntry> curEntry = iter1.next();
						
						FlowEntry curFlow = curEntry.getValue();
						
						// Parse UDP DNS responses
						if (curFlow.destinationPort == 53 &&
								  curFlow.dnsLastParsedPacket < curFlow.getInPayloads().size()) {
							try {
								processDnsResponses(curFlow.getInPayloads(), curFlow.startTime, curFlow.dnsLastParsedPacket);
								// Marks every current payload as parsed so the next pass only
								// handles packets that arrive later.
								curFlow.dnsLastParsedPacket = curFlow.getInPayloads().size();
								// Re-encodes the whole assembled inbound stream, not just the new
								// packets, each time more responses arrive.
								curFlow.http_response_payload = Base64.encodeToString(curFlow.getAssembledInStream(),
										0, (int) curFlow.getInPayloadLength(), Base64.NO_WRAP);
							} catch (Exception e){
								e.printStackTrace();
							}
						} 
						
						// Update PROCESS Information
						if (curFlow.procName == null) { 
							curFlow.updateProcessInfo(
								ProcNetParser.getUDPProcName(
										curFlow.sourcePort,
										curFlow.destinationAddress,
										curFlow.destinationPort,
										getPackageManager()),
								context);
						}
						
						// Update DNS info
						if (curFlow.dnsInfo == null && curFlow.destinationPort != 53) { //Don't recursively read DNS for DNS traffic
							curFlow.updateDNSInfo(GlobalState.dnsTrafficCache.get(curFlow.destinationAddress));
						}
					}
					
					// Read all the elements from the offlineUdpFlowsmap
					entryList = GlobalState.offlineUdpFlowMap.entrySet();
					Iterator<Entry<String, FlowEntry>> iter2 = entryList.iterator();
					while(iter2.hasNext()) {
						Entry<String, FlowEntry> curEntry = iter2.next();
						
						FlowEntry curFlow = curEntry.getValue();
						String curKey = curEntry.getKey();
						
						// Parse UDP DNS here for 53
						if (curFlow.destinationPort == 53 &&
								  curFlow.dnsLastParsedPacket < curFlow.getInPayloads().size()) {
							try {
								processDnsResponses(curFlow.getInPayloads(), curFlow.startTime, curFlow.dnsLastParsedPacket);
								curFlow.dnsLastParsedPacket = curFlow.getInPayloads().size();
								curFlow.http_response_payload = Base64.encodeToString(curFlow.getAssembledInStream(), 0, (int) curFlow.getInPayloadLength(), Base64.NO_WRAP);
							} catch (Exception e){
								e.printStackTrace();
							}
						}
						
						// Update PROCESS Information
						if (curFlow.procName == null) { 
							curFlow.updateProcessInfo(
								ProcNetParser.getUDPProcName(
										curFlow.sourcePort,
										curFlow.destinationAddress,
										curFlow.destinationPort,
										getPackageManager()),
								context);
						}
						
						// Update DNS info
						if (curFlow.dnsInfo == null) {
							curFlow.updateDNSInfo(GlobalState.dnsTrafficCache.get(curFlow.destinationAddress));
						}
						
						if (curFlow.destinationPort == 80) {
						}
						
						curFlow.setReadyForDBTable(true);
						
						// Sleep 100ms between writes
						try {
							// This sleep runs once per offline flow, so a pass lasts at least 100
							// ms times the number of offline flows.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// check if the UDP flow is written to DB yet
						if (curFlow.isWrittenToDB()) {
							// can remove this flow from the offlineUdpFlowMap
							iter2.remove();
							GlobalState.offlineUdpFlowMap.remove(curKey);
						}
						
					}
				} else {
					passes = 0;
					try {
						Thread.sleep(100);
					} catch (Exception ex)  {
						// An interrupt only cuts the sleep short; the loop ends at the flag check.
						continue;
					}
				}
			}
		}
	}
	
	private class TCPFlowParser implements Runnable {
		public TCPFlowParser() { }
		
		public void run() {
			
			Log.i(TCP_TAG, "TCPFlowParser Thread running");
			
			// number of passes over the flow maps before sleeping
			long passes = 0;
			while (true) {
		
				if (!parserThreadAlive || GlobalState.STOP) {
					break;
				}
				
				try {
					// As in the UDP loop, at most 5 passes run before a 500 ms pause.
					if (passes < 5 && (GlobalState.activeTcpFlowMap.size() > 0 ||
									 GlobalState.offlineTcpFlowMap.size() > 0)) {
						passes++;
						
						// Read all elements from the activeTcpFlowMap
						Set<Entry<String, FlowEntry>> entryList = GlobalState.activeTcpFlowMap.entrySet();
						Iterator<Entry<String, FlowEntry>> iter1 = entryList.iterator();
						
						while (iter1.hasNext()){
							Entry<String, FlowEntry> curEntry = iter1.next();
							
							FlowEntry curFlow = curEntry.getValue();
							
							// Update PROCESS Information
							if (curFlow.procName == null) { 
								curFlow.updateProcessInfo(
									ProcNetParser.getTCPProcName(
											curFlow.sourcePort,
											curFlow.destinationAddress,
											curFlow.destinationPort,
											getPackageManager()),
									context);
							}
							
							// Update DNS info
							if (curFlow.dnsInfo == null) {
								curFlow.updateDNSInfo(GlobalState.dnsTrafficCache.get(curFlow.destinationAddress));
							}
						}
						
						// Read all the elements from the offlineTcpFlowsmap
						entryList = GlobalState.offlineTcpFlowMap.entrySet();
						Iterator<Entry<String, FlowEntry>> iter2 = entryList.iterator();
						while(iter2.hasNext()) {
							Entry<String, FlowEntry> curEntry = iter2.next();
							
							FlowEntry curFlow = curEntry.getValue();
							String curKey = curEntry.getKey();
							
							// Update PROCESS Information
							if (curFlow.procName == null) { 
								curFlow.updateProcessInfo(
										ProcNetParser.getTCPProcName(
												curFlow.sourcePort,
												curFlow.destinationAddress,
												curFlow.destinationPort,
												getPackageManager()),
										context);
							}
							
							// Update DNS info
							if (curFlow.dnsInfo == null) {
								curFlow.updateDNSInfo(GlobalState.dnsTrafficCache.get(curFlow.destinationAddress));
							}
							
							/**
							 * Logic for fastlane processing
							 */
							if (!curFlow.isSentToAhoCorasick()) {
								// if the flow is ready to be sent into Aho-Corasick, send it, or send it to be processed
								if (curFlow.isReadyForAhoCorasick()) {
									try {
										for (AhoCorasickWorker worker : ahoCorasickWorkers) {
											// The count is raised before each handoff so it always
											// equals the number of workers still holding the flow;
											// raising it after addFlow could let a fast worker
											// drop it to zero while others are still queued.
											curFlow.referenceCounter.incrementAndGet();
											worker.addFlow(curFlow);
										}
										// mark that we have the flow sent to Aho-Corasick
										curFlow.setSentToAhoCorasick(true);
									} catch (Exception ex) {
										Log.e(TCP_TAG, "Error parsing Aho-Corasick. " + ex.getMessage(), ex);
										ex.printStackTrace();
									}
								} else 								
								// create a periodic write to the DB of the current flows
								if (curFlow.dnsInfo != null || (System.currentTimeMillis() - curFlow.endTime) > 10000L) 
								{ // apply an arbitrary time limit of 10 seconds for filling out certain parts of the FlowEntry			
									if (!curFlow.isBeingProcessed()) {
										// process the flow in an alternative thread, so flow parsing can
										// continue on the current thread
										curFlow.setBeingProcessed(true);
										
										FlowProcessingThread processThread = new FlowProcessingThread(curFlow);
										new Thread(processThread, "Processor thread for " + curFlow.getKey()).start();
									}
								}
							}
							// if the flow is done with all the places it needs to send data
							if (curFlow.referenceCounter.get() == 0 && curFlow.isWrittenToDB()) {
								
								// no longer used in Aho-Corasick, so remove it
								iter2.remove();
								GlobalState.offlineTcpFlowMap.remove(curKey);								
							}
						}
						
					} else {
						passes = 0;
						// Sleep longer when no connections are in the active
						// stuff
						Thread.sleep(500);
					}
				} catch (InterruptedException ex) {
					Log.e(TAG, "Error on TCPThread: " + ex.getMessage(), ex);
				}
			}
			Log.i(TCP_TAG, "TCP Thread killed");
			
			// Stop the Aho-Corasick workers along with the TCP thread
			for (AhoCorasickWorker worker : ahoCorasickWorkers) {
				Log.i(TAG, "About to kill Haystack.AhoCorasickThread from TAS");
				worker.alive = false;
			}
		}
		
		// subclass to perform flow processing in a separate thread from the flow parsing
		private class FlowProcessingThread implements Runnable {
			FlowEntry flow = null;
			
			public FlowProcessingThread(FlowEntry flow) {
				this.flow = flow;
			}
			
			@Override
			public void run() {
				if (flow != null) {
					try {
						// get the final string array from addresses
						flow.updateKey();
						
						// only attempt parsing if the flow is not Tls
						// or if the flow is Tls but we actually have the decrypted contents
						if (!flow.isTls || 
								(flow.isTls && flow.hasDecrypted)) {
							// attempt to parse HTTP headers
							HTTPParser.parseRequests(flow);
							HTTPParser.parseResponses(flow);
						}
						// print the contents of the assembled flow
						if (flow.getProcessedOutString().length() > 0) {
							if (Config.buildType == Config.BuildType.FLOW_CONTENTS){
								flow.printProcessedIn();
								flow.printProcessedOut();
							}
						}	
								
						flow.getProcessedOutString().length();
						
						// reflect the parsed results in the DB field values, if we have them
						if (flow.isTls) {
							TLSFlowParser.parseServerFlow(flow, context);
							TLSFlowParser.parseClientFlow(flow, context);
						}
						
						
						// Payload text is stored only in FLOW_CONTENTS and DEBUG builds.
						if (Config.buildType == Config.BuildType.FLOW_CONTENTS || Config.buildType == Config.BuildType.DEBUG) {
							flow.http_request_payload = flow.getProcessedOutString();
							flow.http_response_payload = flow.getProcessedInString();
						}
					} catch (Exception ex) {
						Log.e(TCP_TAG, "Error processing flow " + flow.getKey() +
								": ", ex);
					} finally {
						// Also after a parse error, so the flow is still stored and released.
						// flag the flow as ready to be stored and be sent to Aho-Corasick regex parser
						flow.setReadyForDBTable(true);
						// Set last so the payload fields are filled before the DB writer or the
						// next pass sees the flow as ready.
						flow.setReadyForAhoCorasick(true);
						
						// flag the flow as having completed processing
						flow.setBeingProcessed(false);
					}
				}
			}
			
		}
	}
}
