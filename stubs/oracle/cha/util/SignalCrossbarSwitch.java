/*
 * Stand-in for the host daemon's SignalCrossbarSwitch (oracle.cha.util), which is not available
 * outside the host. It is a real switch inside one process: sources publish values of
 * (signal name, config) pairs and consumers receive them.
 * - One source per (signal, config): a second source gets CrossbarMasterExistsException, which is
 *   how the readers elect a master. The holder registering again is a no-op.
 * - changeSignalValue is allowed only to the holder; it hands the value (by reference) to every
 *   consumer of the pair and keeps it as the last value.
 * - A new consumer gets the last (non-null) value at once (replay).
 * - postMasterFailedAndDeRegister removes all the pairs the source holds with their last values,
 *   and tells each consumer of them masterFailed(signal, config). The removal is done before any
 *   consumer hears of the failure, so a consumer can take over the pair from its callback or
 *   right after it.
 * Callbacks run with no lock held, so they may call the switch and may take their own locks.
 * Each consumer gets its callbacks one at a time, in the order the switch took the calls that
 * caused them; they run on the calling thread, or, when another thread is delivering to the same
 * consumer at that moment, on that thread just after. A callback already under way when the
 * consumer deregisters may still end after deRegisterConsumer returns.
 */
package oracle.cha.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The signal crossbar of this process<br/>
 */
public final class SignalCrossbarSwitch {

	private static final Logger LOG = Logger.getLogger(SignalCrossbarSwitch.class.getName());

	private static final SignalCrossbarSwitch SWITCH = new SignalCrossbarSwitch();

	private record Key(String signal, int config) {
	}

	/** A consumer with the callbacks waiting for it */
	private static final class Subscriber {
		final SignalConsumer consumer;
		final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
		final AtomicBoolean delivering = new AtomicBoolean();

		Subscriber(SignalConsumer consumer) {
			this.consumer = consumer;
		}
	}

	private final Object lock = new Object();
	private final Map<Key, SignalSource> sources = new HashMap<>();
	private final Map<Key, List<Subscriber>> consumers = new HashMap<>();
	private final Map<Key, Object> lastValues = new HashMap<>();
	private final Map<SignalConsumer, Subscriber> subscribers = new IdentityHashMap<>();

	private SignalCrossbarSwitch() {
	}

	/**
	 * The switch of this process
	 */
	public static SignalCrossbarSwitch getSwitch() {
		return SWITCH;
	}

	/**
	 * Makes {@code src} the source of (signal, config); a non-null {@code initialValue} is published
	 * as its first value (the callers pass null)
	 *
	 * @throws CrossbarMasterExistsException when another source holds the pair
	 */
	public void registerSource(SignalSource src, String signal, int config, Object initialValue)
			throws CrossbarSwitchException, CrossbarMasterExistsException {
		check(src, signal);
		Key key = new Key(signal, config);
		List<Subscriber> notify;
		synchronized (lock) {
			SignalSource holder = sources.get(key);
			if (holder != null && holder != src) {
				throw new CrossbarMasterExistsException(
						String.format("Signal '%s' [config %d] already has a source", signal, config));
			}
			sources.put(key, src);
			if (initialValue == null) {
				return;
			}
			notify = publish(key, initialValue);
		}
		deliver(notify);
	}

	/**
	 * Subscribes {@code consumer} to (signal, config), whether or not it has a source; a new
	 * subscription gets the last value at once
	 */
	public void registerConsumer(SignalConsumer consumer, String signal, int config)
			throws CrossbarSwitchException {
		check(consumer, signal);
		Key key = new Key(signal, config);
		Subscriber sub;
		synchronized (lock) {
			sub = subscribers.computeIfAbsent(consumer, Subscriber::new);
			List<Subscriber> list = consumers.computeIfAbsent(key, k -> new ArrayList<>());
			if (list.contains(sub)) {
				return;
			}
			list.add(sub);
			Object value = lastValues.get(key);
			if (value == null) {
				return;
			}
			sub.pending.add(() -> consumer.signalValueChanged(signal, config, value));
		}
		deliver(sub);
	}

	/**
	 * Hands {@code value} to every consumer of (signal, config) and keeps it as the last value
	 *
	 * @throws CrossbarSwitchException when {@code src} is not the source of the pair
	 */
	public void changeSignalValue(SignalSource src, String signal, int config, Object value)
			throws CrossbarSwitchException {
		check(src, signal);
		Key key = new Key(signal, config);
		List<Subscriber> notify;
		synchronized (lock) {
			if (sources.get(key) != src) {
				throw new CrossbarSwitchException(
						String.format("Not the source of signal '%s' [config %d]", signal, config));
			}
			notify = publish(key, value);
		}
		deliver(notify);
	}

	/**
	 * Removes all subscriptions of {@code consumer}; callbacks not yet started are dropped
	 */
	public void deRegisterConsumer(SignalConsumer consumer) throws CrossbarSwitchException {
		if (consumer == null) {
			throw new CrossbarSwitchException("No consumer");
		}
		synchronized (lock) {
			Subscriber sub = subscribers.remove(consumer);
			if (sub == null) {
				return;
			}
			for (Iterator<List<Subscriber>> it = consumers.values().iterator(); it.hasNext();) {
				List<Subscriber> list = it.next();
				list.remove(sub);
				if (list.isEmpty()) {
					it.remove();
				}
			}
			sub.pending.clear();
		}
	}

	/**
	 * Removes every pair {@code src} holds, with its last value, and tells their consumers
	 * masterFailed(signal, config)
	 */
	public void postMasterFailedAndDeRegister(SignalSource src) throws CrossbarSwitchException {
		if (src == null) {
			throw new CrossbarSwitchException("No source");
		}
		List<Subscriber> notify = new ArrayList<>();
		synchronized (lock) {
			for (Iterator<Map.Entry<Key, SignalSource>> it = sources.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Key, SignalSource> e = it.next();
				if (e.getValue() != src) {
					continue;
				}
				Key key = e.getKey();
				it.remove();
				lastValues.remove(key);
				for (Subscriber sub : consumers.getOrDefault(key, List.of())) {
					SignalConsumer c = sub.consumer;
					sub.pending.add(() -> c.masterFailed(key.signal(), key.config()));
					if (!notify.contains(sub)) {
						notify.add(sub);
					}
				}
			}
		}
		deliver(notify);
	}

	private static void check(Object party, String signal) throws CrossbarSwitchException {
		if (party == null || signal == null) {
			throw new CrossbarSwitchException("No source/consumer or no signal name");
		}
	}

	/** Keeps the value and queues it for the consumers of key; called holding the lock */
	private List<Subscriber> publish(Key key, Object value) {
		if (value == null) {
			lastValues.remove(key);
		} else {
			lastValues.put(key, value);
		}
		List<Subscriber> list = new ArrayList<>(consumers.getOrDefault(key, List.of()));
		for (Subscriber sub : list) {
			SignalConsumer c = sub.consumer;
			sub.pending.add(() -> c.signalValueChanged(key.signal(), key.config(), value));
		}
		return list;
	}

	private static void deliver(List<Subscriber> subs) {
		for (Subscriber sub : subs) {
			deliver(sub);
		}
	}

	/**
	 * Runs the callbacks waiting for one consumer, unless another thread is running them; the outer
	 * loop picks up a callback queued just as that thread finished
	 */
	private static void deliver(Subscriber sub) {
		while (!sub.pending.isEmpty() && sub.delivering.compareAndSet(false, true)) {
			try {
				Runnable call;
				while ((call = sub.pending.poll()) != null) {
					try {
						call.run();
					} catch (RuntimeException ex) {
						LOG.log(Level.WARNING, "Signal consumer failed", ex);
					}
				}
			} finally {
				sub.delivering.set(false);
			}
		}
	}
}
