package nz.co.valdavio.regionals.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * The SmudgeAndroidNotificationCenter class provides a convenience
 * method to other parts of the app that allow you to "subscribe" to
 * or "observe" events that occur, or events that you cause to occur.
 * To avoid issues around strong object references, observers are held
 * through weak references. The observer (registering object) must give
 * a reference to itself and a method reference to use when notifying
 * the observer. This method reference receives the notification name
 * (a String) and an Object passed along with the notification.
 * <p>
 * It is advised to use one of the remove methods in this class to
 * unregister yourself when you are finished with your object, otherwise
 * your method may still be run for notifications while the observer
 * object has not yet been garbage collected.
 */

public class SmudgeAndroidNotificationCenter {

	/**
	 * A marker interface for objects that observe notifications.
	 */
	public static interface NotificationCenterObserver {}
	
	/**
	 * An interface that, when adhered to, will allow the notification center to
	 * execute a method when it is run.
	 */
	public static interface MethodToRun {
		/**
		 * An abstract method that represents the method to call upon the
		 * notifying event.
		 * @param notificationName The name of the notification used for the
		 * notification.
		 * @param object An object that the observer wants to send along with
		 * the notification.
		 */
		public void run(String notificationName, Object object);
	}
	
	/**
	 * Our observation class that represents a weak reference to the observing
	 * object and the method to run when notified of an event by our notification
	 * center.
	 */
	public static final class Observation {
		/**
		 * Held weakly so that registration alone does not keep the observer from being garbage
		 * collected.
		 */
		public WeakReference<NotificationCenterObserver> reference;
		/**
		 * Held strongly. If this MethodToRun captures the observer, as an anonymous inner class of
		 * it does, the observer stays reachable while registered and its weak reference never
		 * clears.
		 */
		public MethodToRun methodToCall;
		
		public Observation(WeakReference<NotificationCenterObserver> ref, MethodToRun r) {
			reference = ref;
			methodToCall = r;
		}
	}
	
	// The registered observations, keyed by notification name
	private static HashMap<String, ArrayList<Observation>> observationArrays = new HashMap<String, ArrayList<Observation>>();
	
	/**
	 * Adds an observer to our list of observers who will be notified
	 * of a particular notification.
	 * @param o The observer object that you wish to be have executed.
	 * @param notificationName The name that you want this notifier to
	 * be broadcast under.
	 * @param methodToCall A method that is run when the notifications is
	 * sent out.
	 */
	public static void addObserver(NotificationCenterObserver o, String notificationName, MethodToRun methodToCall) {
		// A null argument throws inside this try and is swallowed by the empty catch, so nothing
		// is registered and the caller sees no error.
		try {
			if (o == null)
				throw new NullPointerException();
			if (notificationName == null)
				throw new NullPointerException();
			if (methodToCall == null)
				throw new NullPointerException();
			
			WeakReference<NotificationCenterObserver> observer = new WeakReference<NotificationCenterObserver>(o);
			
			ArrayList<Observation> observations;
			if (!observationArrays.containsKey(notificationName)) {
				observations = new ArrayList<Observation>();
			} else {
				observations = observationArrays.get(notificationName);
			}
			
			// Duplicates are not checked: registering the same observer twice under one name makes
			// each post run its method twice.
			observations.add(new Observation(observer, methodToCall));
			
			// A list fetched from the map is already stored and was changed in place; only a newly
			// created list needs putting.
			if (!observationArrays.containsKey(notificationName)) {
				observationArrays.put(notificationName, observations);
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Posts a notification to the notification center, notify all the
	 * observing objects of this notification.
	 * @param notificationName The name under which the receiving
	 * notification center objects will be expecting to see this
	 * notification under.
	 * @param data An object that you want passed along with the notification.
	 */
	public static void postNotification(String notificationName, Object data) {
		// Unlike the other methods, a null name here reaches the caller as a NullPointerException.
		if (notificationName == null)
			throw new NullPointerException();
		
		Set<String> keys = observationArrays.keySet();
		// Observations are copied out first so that a callback which adds or removes observers
		// does not modify the list being iterated.
		ArrayList<Observation> observastionsToPostTo = new ArrayList<Observation>();
		for (String key : keys) {
			if (key.equals(notificationName)) {
				ArrayList<Observation> observations = observationArrays.get(key);
				
				for (Observation observation : observations) {
					observastionsToPostTo.add(observation);
				}
			}
		}
		
		// Methods run on the posting thread, in registration order.
		for (Observation observation : observastionsToPostTo) {
			NotificationCenterObserver notificationCenterObserver = observation.reference.get();
			
			// Entries whose observer has been collected are skipped and taken off the list.
			if (notificationCenterObserver != null) {
				observation.methodToCall.run(notificationName, data);
			} else if (observationArrays.containsKey(notificationName)) {
				observationArrays.get(notificationName).remove(observation);
			}
		}
	}
	
	/**
	 * Removes all observers registered under a particular notification. This
	 * would normally be rarely be used, as you would normally want to remove
	 * your observer using removeObserver().
	 * @param notificationName The notification to remove observers' operation
	 * under.
	 */
	public static void removeAllObserversForName(String notificationName) {
		try {
			if (notificationName == null)
				throw new NullPointerException();
			
			// Delete all the observers under that name
			if (observationArrays.containsKey(notificationName)) {
				// Drops the whole list, including observations whose observers are still alive.
				observationArrays.remove(notificationName);
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Removes an observer that is registered for a specified notification.
	 * @param o The object of the observer to remove.
	 * @param notificationName The particular notification to remove the
	 * observer from.
	 */
	public static void removeObserver(NotificationCenterObserver o, String notificationName) {
		try {
			if (o == null)
				throw new NullPointerException();
			if (notificationName == null)
				throw new NullPointerException();
			
			WeakReference<NotificationCenterObserver> observer = new WeakReference<NotificationCenterObserver>(o);
			
			// Find the list for the notification name and remove the first matching observation
			Set<String> keys = observationArrays.keySet();
			Observation observationToRemove = null;
			for (String key : keys) {
				if (key.equals(notificationName)) {
					ArrayList<Observation> observations = observationArrays.get(key);
					
					// Matches by equals and stops at the first hit, so an observer registered
					// twice under this name needs two calls to be fully removed.
					for (Observation obs : observations) {
						NotificationCenterObserver obj1 = obs.reference.get();
						NotificationCenterObserver obj2 = observer.get();
						
						if (obj1 != null && obj2 != null && obj1.equals(obj2)) {
							observationToRemove = obs;
							break;
						}
					}
					
					if (observationToRemove != null) {
						observations.remove(observationToRemove);
						break;
					}
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Removes an observer from all notification records, only removing
	 * ones that match the exact object.
	 * @param o The object of the observer to remove.
	 */
	public static void removeObserver(NotificationCenterObserver o) {
		try {
			if (o == null)
				throw new NullPointerException();
			
			WeakReference<NotificationCenterObserver> observer = new WeakReference<NotificationCenterObserver>(o);

			Collection<ArrayList<Observation>> values = observationArrays.values();
			Observation observationToRemove = null;
			// Entries whose observer was already collected never match and are left in place.
			for (ArrayList<Observation> observations : values) {
				for (Observation obs : observations) {
					NotificationCenterObserver obj1 = obs.reference.get();
					NotificationCenterObserver obj2 = observer.get();
					
					if (obj1 != null && obj2 != null && obj1.equals(obj2)) {
						observationToRemove = obs;
						break;
					}
				}

				if (observationToRemove != null) {
					observations.remove(observationToRemove);
				}
			}
		} catch (Exception ex) {}
	}
}
