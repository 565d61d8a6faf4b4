/*
 * Sends a purchase receipt and its signature to the billing endpoint and parses the reply. The
 * reply yields the list of Purchase objects. It also stores the user's loyalty period and latest
 * subscription expiry in Settings as a side effect. Keys are handled in the order they arrive: an
 * "error" key throws a RequestError at once, even if purchases were already read. A reply that is
 * not an object, or whose "user" value is not an object, throws an Exception.
 */
package ru.lanvivan.reader.api3;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.lib.json.BMJsonReader;
import ru.lanvivan.reader.data.Purchase;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.network.RequestError;
import ru.lanvivan.reader.network.Session;

public class VerifyPurchaseRequest {

	private static final String REQUEST = "/a/3/billing/android/purchase.json";

    private static final Logger logger = Logger.getLogger(VerifyPurchaseRequest.class);
		
	/**
	 * Both arguments must be non-null; either one being null throws IllegalArgumentException
	 * before any request is made.
	 */
	public ArrayList<Purchase> perform(Session session, String signedData, String signature) throws Exception {
		if (signature == null || signedData == null) {
			throw new IllegalArgumentException();
		}
		
		List<String> params = new ArrayList<String>();
		params.add("receipt");
		params.add(signedData);
		params.add("signature");
		params.add(signature);
		
		Session.RequestResponse res = session.requestPostData(REQUEST, params.toArray(new String[0]));

		if (res.error != null) {
			throw res.error;
		}
		
    	BMJsonReader reader = res.getJsonReader();
    	if (reader.nextOnObjectStart()) {
    		
    		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
    		while (!reader.nextOnObjectEnd()) {
    			
    			String tag = reader.getCurrentName();
    			reader.nextToken();
    			
    			if ("error".equals(tag)) {
    				RequestError error = RequestError.readFrom(reader);
    				throw error;
    			}
    			else if ("purchases".equals(tag)) {
    				// A "purchases" value that is not an array is skipped, leaving the returned
    				// list empty.
    				if (reader.onArrayStart()) {
    					while (!reader.nextOnArrayEnd()) {
    						purchases.add(Purchase.readFrom(reader));
    					}
    				}
    				else {
    					reader.skipChildren();
    				}
    			}
                else if ("user".equals(tag)) {
                    if (reader.onObjectStart()) {
                        while (!reader.nextOnObjectEnd()) {
                            tag = reader.getCurrentName();
                            reader.nextToken();

                            if ("loyalty_period".equals(tag)) {
                                // The loyalty period is written to Settings as soon as it is read,
                                // before the rest of the reply is checked.
                                int period = reader.getIntValue();
                                Settings.setLoyaltyPeriod(period);
                            }
                            else if ("subscriptions".equals(tag)) {
                                if (reader.onArrayStart()) {
                                    // Keeps the largest "expires_at" across all subscription
                                    // objects. For example, values 100 and 250 store 250.
                                    int expiration = 0;
                                    while (!reader.nextOnArrayEnd()) {
                                        if (reader.onObjectStart()) {
                                            while (!reader.nextOnObjectEnd()) {
                                                tag = reader.getCurrentName();
                                                reader.nextToken();
                                                if ("expires_at".equals(tag)) {
                                                    int at = reader.getIntValue();
                                                    if (expiration < at) {
                                                        expiration = at;
                                                    }
                                                }
                                                else {
                                                    logger.debug("perform(): Unknown tag: " + tag);
                                                    reader.skipChildren();
                                                }
                                            }
                                        }
                                        else {
                                            // Every array element must be an object; anything else
                                            // aborts the whole parse.
                                            throw new Exception("Invalid response");
                                        }
                                    }
                                    // An empty array, or one whose values are all 0 or below,
                                    // leaves the stored expiration unchanged.
                                    if (expiration > 0) {
                                        Settings.setSubscriptionExpiration(expiration);
                                    }
                                }
                                else {
                                    reader.skipChildren();
                                }
                            }
                            else {
                                logger.debug("perform(): Unknown tag: " + tag);
                                reader.skipChildren();
                            }
                        }
                    }
                    else {
                        throw new Exception("Invalid response");
                    }
                }
    			else {
    				logger.debug("perform(): Unknown tag: " + tag);
    				reader.skipChildren();
    			}
    		}
            reader.close();

    		return purchases;
    		
    	}
    	else {
    		throw new Exception("Invalid response");
    	}
	}
	
}
