/*
 * Runs a script's event handlers as a queue of ScriptActions. While an event runs, the script
 * calls back into handle: names starting with R are answered as value queries on the player state,
 * and all other names become actions. Queues that have work are registered in a shared static list
 * that runAll steps. step (per update) and advance (per key) drive the head action, remove it once
 * it finishes, and arm the next one through processQueue. A queue removes itself from the list
 * when it stops running.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Vector;

public final class TaskQueue extends Script {

	/**
	 * Queues waiting to be stepped; register keeps entries unique, and setRunning(false) removes a
	 * queue.
	 */
	private static Vector pending = new Vector();
	/**
	 * True while onTime is handled; handle then appends new actions straight to actions instead of
	 * deferred.
	 */
	protected boolean inTimer;
	/**
	 * step does nothing unless this is true.
	 */
	private boolean running;
	public Vector actions;
	/**
	 * Actions that handle collected during a non-timer event; they are later prepended to actions
	 * in their original order.
	 */
	private Vector deferred;
	protected boolean inChat;
	public ItemMenu host;

	/**
	 * When a host is given, registers this queue as both of its listeners, then loads and
	 * initializes the script; init failures are ignored.
	 */
	public TaskQueue(String script, ItemMenu host) {
		this.actions = new Vector();
		this.deferred = new Vector();
		this.inChat = false;
		this.host = host;
		if (host != null) {
			host.setListener(this);
			host.setSecondListener(this);
		}
		load(script);
		try {
			init();
		} catch (Exception ex) {
		}
	}

	public static void register(TaskQueue queue) {
		if (!pending.contains(queue)) {
			pending.addElement(queue);
		}
	}

	private void setRunning(boolean value) {
		this.running = value;
		if (value) {
			this.processQueue();
		} else {
			pending.removeElement(this);
		}
	}

	/**
	 * Fails when no queue is registered, because Vector.elementAt(0) throws on an empty vector;
	 * removeFirst behaves the same way.
	 */
	public static TaskQueue current() {
		return (TaskQueue) pending.elementAt(0);
	}

	public static void clearAll() {
		pending.removeAllElements();
	}

	public static void removeFirst() {
		pending.removeElementAt(0);
	}

	public static boolean isQueueEmpty() {
		return pending.isEmpty();
	}

	public static boolean runAll() {
		if (pending.isEmpty()) {
			return false;
		}
		// Iterates from the end, so a queue that removes itself during step does not shift the
		// queues still to be visited.
		int i = pending.size();
		while (--i >= 0) {
			((TaskQueue) pending.elementAt(i)).step();
		}
		return true;
	}

	// Runs queued actions in order as long as each one finishes immediately.
	private void processQueue() {
		ScriptAction action;
		do {
			action = null;
			// The head is activated; if it finishes at once, it is removed and its pending output
			// sent, and the loop continues with the new head.
			if (this.actions.size() > 0) {
				action = (ScriptAction) this.actions.elementAt(0);
				action.setActive(true);
				if (action.isFinished()) {
					this.actions.removeElement(action);

					// Running stops when the queue empties, or when a skippable action is followed
					// by a noSkip one; the loop itself still goes on while heads finish
					// immediately.
					if (this.actions.size() == 0) {
						this.setRunning(false);
						
					} else if (!action.noSkip && ((ScriptAction) this.actions.elementAt(0)).noSkip) {
						this.setRunning(false);
					}
					action.sendPending();
				}
				continue;
			}
			// With no actions left, the queue stops and deregisters; action stays null, so the
			// loop ends.
			this.setRunning(false);
		} while (action != null && action.isFinished());
	}

	@Override
	public final Object handle(String s, Vector vec) {
		MainCanvas gameEngine = MainMIDlet.gameEngine;

		// Names starting with R are read queries that return a value; any other name becomes a
		// ScriptAction and yields null.
		if (s.startsWith("R")) {
			if (s.equals("RMNum")) {
				String itemName = (String) vec.elementAt(1);
				int kind = ((Integer) vec.elementAt(0)).intValue();
				// Kinds 0 to 2 count an inventory item by name (0 if absent), 4 and 5 return money
				// from two sources, and any other kind falls through to null.
				switch (kind) {
				case 0:
				case 1:
				case 2: {
					final ItemSlot2 findSlot = gameEngine.player.data.inventory.findByName(itemName, kind, 0);
					if (findSlot == null) {
						return new Integer(0);
					}
					return new Integer(findSlot.count);
				}
				case 4: {
					return new Integer(gameEngine.player.data.inventory.money);
				}
				case 5:
					return new Integer(gameEngine.player.getPlayer().money);
				}
			} else if (s.equals("RgetTask")) {
				final Task currentTask = gameEngine.player.getPlayer().findTask((String) vec.elementAt(0));
				if (currentTask != null) {
					return new Integer(currentTask.updateStatus());
				}
				return new Integer(0);
			} else if (s.equals("RgetA")) {
				// Negative codes select fixed player fields, and -2 returns the name as a String
				// rather than an Integer; all other codes go to getStat.
				final int attribute = ((Integer) vec.elementAt(0)).intValue();
				switch (attribute) {
				case -8: {
					return new Integer(gameEngine.player.tracker.members.size());
				}
				case -7: {
					return new Integer(gameEngine.player.getPlayer().gold);
				}
				case -6: {
					// Yields 1 when the player has no guild (extra is null) and 0 otherwise.
					if (gameEngine.player.getPlayer().extra == null) {
						return new Integer(1);
					}
					return new Integer(0);
				}
				case -5: {
					return new Integer(gameEngine.player.getPlayer().rank);
				}
				case -4: {
					return new Integer(gameEngine.player.getPlayer().charm);
				}
				case -3: {
					return new Integer(gameEngine.player.getPlayer().experience);
				}
				case -2: {
					return gameEngine.player.name;
				}
				case -1: {
					return new Integer(gameEngine.player.id);
				}
				default: {
					return new Integer(gameEngine.player.getPlayer().getStat(attribute));
				}
				}
			} else if (s.equals("Rram")) {
				final int nextRandom = MainMIDlet.nextRandom(((Integer) vec.elementAt(0)).intValue());
				return new Integer(nextRandom);
			} else if (s.equals("RgetSVar")) {
				return this.getVar((String) vec.elementAt(0));
			} else if (s.equals("RgetGA")) {
				final int first = ((Integer) vec.elementAt(0)).intValue();
				final int second = ((Integer) vec.elementAt(1)).intValue();
				// The two arguments are passed to tracker.get in reverse order.
				return new Integer(gameEngine.player.tracker.get(second, first));
			} else if (s.equals("RgetMID")) {
				return gameEngine.player.sessionName;
			} else if (s.equals("RgetMIDXY")) {
				final int axis = ((Integer) vec.elementAt(0)).intValue();
				// Axis 0 gives sessionId and 1 gives sessionSeq; any other axis returns null.
				if (axis == 0) {
					return new Integer(gameEngine.player.sessionId);
				}
				if (axis == 1) {
					return new Integer(gameEngine.player.sessionSeq);
				}
			}
		} else {
			final ScriptAction action = this.createTask(s, vec);
			if (action != null) {
				// During onTime an action joins the live queue at once; otherwise it waits in
				// deferred until the event handler returns.
				if (this.inTimer) {
					this.actions.addElement(action);
				} else {
					this.deferred.addElement(action);
				}
			}
		}
		return null;
	}

	/**
	 * Replaces actions with the deferred ones in their original order, discarding anything queued
	 * before, then arms the head.
	 */
	public final void start() {
		this.running = true;
		this.actions = new Vector();

		for (int i = this.deferred.size(); --i >= 0;) {
			this.actions.insertElementAt(this.deferred.elementAt(i), 0);
		}
		this.processQueue();
	}

	/**
	 * Forwards a key only to an active head action; an empty queue just stops running.
	 */
	public final void advance(int keyCode) {
		if (this.actions.size() > 0) {
			ScriptAction action = (ScriptAction) this.actions.elementAt(0);
			if (action != null && action.isActive()) {
				action.onKey(keyCode);
				if (action.isFinished()) {
					this.actions.removeElement(action);

					// A finished noSkip action moves to the tail instead of being dropped, so it
					// comes round again; other actions are deactivated.
					if (action.noSkip) {
						this.actions.addElement(action);
					} else {
						action.setActive(false);
					}
					if (this.actions.size() == 0) {
						setRunning(false);
					} else {
						// Stepping pauses when a skippable action hands over to a noSkip one, but
						// processQueue still arms the new head.
						if (!action.noSkip && ((ScriptAction) this.actions.elementAt(0)).noSkip) {
							setRunning(false);
						}
						this.processQueue();
					}
					// Pending output is sent only after the queue has been updated.
					action.sendPending();
				}
			}
		} else {
			this.setRunning(false);
		}
	}

	public final void setInChat(boolean value) {
		this.inChat = value;
	}

	/**
	 * Returns null when ScriptAction.create throws, and handle ignores null results.
	 */
	protected final ScriptAction createTask(String script, Vector params) {
		ScriptAction scriptAction = null;
		try {
			scriptAction = ScriptAction.create(this, script, params);
		} catch (Exception ex) {
		}
		return scriptAction;
	}

	/**
	 * Updates the active head action each call; the handling after it finishes mirrors advance.
	 */
	public final void step() {
		if (!this.running) {
			return;
		}
		if (this.actions.size() > 0) {
			ScriptAction action = (ScriptAction) this.actions.elementAt(0);
			if (action != null && action.isActive()) {
				action.update();
				if (action.isFinished()) {
					this.actions.removeElement(action);
					if (action.noSkip) {
						this.actions.addElement(action);
					} else {
						action.setActive(false);
					}
					if (this.actions.size() == 0) {
						this.setRunning(false);
					} else if (!action.noSkip && ((ScriptAction) this.actions.elementAt(0)).noSkip) {
						this.setRunning(false);
						this.processQueue();
					} else {
						// Arms the next action, as advance does; otherwise the queue stalls after an
						// action that finishes here (move, wait, moveV), and onTime loops stop.
						this.processQueue();
					}
					action.sendPending();
				}
			}
		} else {
			this.setRunning(false);
		}
	}

	public final void post(String str, Vector vector) {
		this.dispatchEvent(str, vector);
	}

	/**
	 * Any exception from the handler or the queue is swallowed.
	 */
	public final void dispatchEvent(String event, Vector params) {
		try {
			if (event.equals("onTime")) {
				// onTime runs with inTimer set, so its actions go straight to actions; running
				// then resumes and arms the head.
				this.inTimer = true;
				this.runEvent(event, params);
				this.setRunning(true);
			} else {
				this.inTimer = false;
				// Each event gets a fresh deferred list, so actions from earlier events are not
				// replayed.
				this.deferred = new Vector();
				this.runEvent(event, params);
				// Inserting from the last index at position 0 keeps the order: deferred [a, b, c]
				// in front of existing [x] gives [a, b, c, x].
				for (int i = this.deferred.size(); --i >= 0;) {
					this.actions.insertElementAt(this.deferred.elementAt(i), 0);
				}
				if (this.actions.size() > 0) {
					// Only queues that hold actions are registered for runAll.
					register(this);
					if (!this.inChat && !event.equals("onRsBoss")) {
					}
				} else if (!this.inChat && event.equals("onTalk")) {
					// An onTalk that queued nothing falls back to onChat, unless the queue is
					// already in chat.
					this.dispatchEvent("onChat", (Vector) null);
				}
				this.setRunning(true);
			}
		} catch (Exception ex) {
		}
	}


}
