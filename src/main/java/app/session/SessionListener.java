/*
 * Declares the callbacks a session lifecycle needs: creating, starting, finishing and releasing
 * sessions, and running tasks inside them. It also covers attaching keys with a Config now or
 * after a delay, and applying or posting state snapshots for a key. Only signatures are given, so
 * no call order is enforced here.
 */
package app.session;

import app.config.Config;

import java.util.Set;
import java.util.concurrent.Callable;

import app.state.StateSnapshot;
import app.state.Key;

import app.session.model.Result;
import app.session.model.Session;

public interface SessionListener {
  Result createSession(Session session);

  Object runInSession(Callable task);

  void applyState(Key key, StateSnapshot snapshot);

  void finish(Session session);

  void attach(Key key, Config config);

  void scheduleAttach(Key key, Config config, long time);

  void detach(Session session, Config config);

  void removeAll(Session session, Set items);

  void postDelayed(Key key, StateSnapshot snapshot, long time);

  void handleStart(Session session);

  void updateState(Key key, StateSnapshot snapshot);

  void syncSets(Session session, Set added, Set removed);

  void release(Session session);

  void setTimeout(long timeout);
}
