/*
 * Runs a stored set of tagging rules against one message. process sorts the enabled rules and
 * hands each to processRule, which requires every condition to match before running the rule's
 * sorted actions. Index and database flags are OR-ed across actions and rules, and an abort stops
 * the current rule and all later ones. Rules live in a cache guarded by one lock. The cache is
 * filled lazily from an XML file under the archive path, replaced by setRules and written back by
 * saveToDB. XStream handles the XML, with short aliases for the rule, condition and action
 * classes.
 */
package com.dorroren.tagging.rules.engine;

import com.dorroren.dao.RTNMessage;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.io.StreamUtils;
import com.dorroren.tagging.rules.exceptions.RuleEngineException;
import com.dorroren.tagging.rules.impl.AbortAction;
import com.dorroren.tagging.rules.impl.AddressBookCondition;
import com.dorroren.tagging.rules.impl.ConfidentialAction;
import com.dorroren.tagging.rules.impl.LitigationHoldAction;
import com.dorroren.tagging.rules.impl.MessageAttachmentCondition;
import com.dorroren.tagging.rules.impl.MessageBodyCondition;
import com.dorroren.tagging.rules.impl.MessageMetaCondition;
import com.dorroren.tagging.rules.impl.StandardRule;
import com.dorroren.tagging.rules.impl.TagAction;
import com.dorroren.tagging.rules.interfaces.Action;
import com.dorroren.tagging.rules.interfaces.ActionResult;
import com.dorroren.tagging.rules.interfaces.Condition;
import com.dorroren.tagging.rules.interfaces.NeedsSession;
import com.dorroren.tagging.rules.interfaces.Rule;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;

public class RuleEngine {

  /**
   * Shared engine instance; the constructor is public, so any other instance keeps its own cache
   * and load state.
   */
  private static final RuleEngine INSTANCE = new RuleEngine();

  public static final boolean DEBUG = EngineGlobals.getMisc("rules.debug");
  /**
   * True after the first load or setRules, so getRules reads the file only once.
   */
  private volatile boolean initialized = false;

  /**
   * Lock held by every method that reads or replaces cache.
   */
  private final Object sync = new Object();

  private static final MNLogger log = MNLoggerImpl.getMNLogger(RuleEngine.class);

  public static RuleEngine getInstance() {
    return INSTANCE;
  }

  public ActionResult process(final RTNMessage message, Session hsession, ASDoc asDoc) throws RuleEngineException {
    // getRules returns a read-only view, so the rules are copied before sorting; sorting the view
    // itself would throw UnsupportedOperationException.
    List<Rule> rules = new ArrayList<Rule>(getRules());

    if (rules == null || rules.isEmpty()) return ACTION;

    // Rules run in their natural ordering.
    Collections.sort(rules);

    if (DEBUG) log.info("Rules to process: " + rules);

    boolean abort = false;
    boolean db = false;
    boolean index = false;
    for (Rule rule : rules) {
      // Disabled rules are skipped and add nothing to the flags.
      if (!rule.isEnabled()) {
        log.debug("Rule " + rule.getGUID() + " " + rule.getName() + " is disabled - skipping");
        continue;
      }

      if (DEBUG) log.info("Process rule: " + rule);
      ActionResult result = processRule(rule, message, hsession, asDoc);
      // Flags accumulate with OR, so if rule A reports an index change and rule B a database
      // change, the combined result has both true.
      index = index | result.isAffectsIndex();
      db = db | result.isAffectsDB();
      if (DEBUG) log.info("End process rule: " + rule.getName() + " " + index + " " + db + " " + result.isAbort());

      // An abort ends processing and later rules never run, but the flags gathered so far,
      // including the aborting rule's, are kept.
      if (result.isAbort()) {
        log.info("Ending rule " + rule.getGUID() + " " + rule.getName() + " early due to ABORT action.");
        abort = true;
        break;
      }

    }

    return new ActionResult(abort, db, index);
  }

  /**
   * Shared all-false result, returned when there is nothing to run.
   */
  private static final ActionResult ACTION = new ActionResult(false, false, false);

  /**
   * Evaluates one rule: every condition must match, in sorted order, before its actions run in
   * sorted order. The result ORs the actions' flags and carries the abort of the first aborting
   * action.
   */
  protected ActionResult processRule(Rule rule, RTNMessage message, Session hsession, ASDoc asDoc) throws RuleEngineException {
    List<Condition> conditions = new ArrayList<Condition>(rule.getConditions());
    List<Action> actions = new ArrayList<Action>(rule.getActions());

    // A rule with no conditions or no actions never fires, so an empty condition list does not
    // mean always match.
    if (conditions == null || conditions.isEmpty()) return ACTION;
    if (actions == null || actions.isEmpty()) return ACTION;

    Collections.sort(conditions);

    if (DEBUG) log.info("Conditions for rule: " + rule.getName() + " " + conditions);

    boolean noMatch = false;
    for (Condition condition : conditions) {
      if (DEBUG) log.info("Trying condition: " + condition);
      // Conditions are AND-ed; the first that fails stops evaluation, and later conditions are not
      // called for this message.
      if (!condition.matches(message, asDoc)) {
        if (DEBUG) log.info("This condition failed: " + condition);
        noMatch = true;
        break;
      }
    }

    boolean db = false;
    boolean index = false;
    boolean abort = false;
    if (!noMatch) {
      Collections.sort(actions);
      if (DEBUG) log.info("Actions will be performed!");
      for (Action action : actions) {
        if (DEBUG) log.info("Trying action: " + action);
        // An action that implements NeedsSession is handed the session passed to this call right
        // before it runs.
        prepareAction(action, hsession);
        ActionResult result = action.performAction(message);
        if (DEBUG) log.info("Action performed" + result);
        index = index | result.isAffectsIndex();
        db = db | result.isAffectsDB();

        // An aborting action skips the rest of this rule's actions, and process then stops all
        // later rules on seeing the flag.
        if (result.isAbort()) {
          if (DEBUG) log.info("STOP PROCESSING RULE action");
          abort = true;
          break;
        }
      }
    }
    // When a condition failed, all three flags are false.
    return new ActionResult(abort, db, index);
  }

  private void prepareAction(Action action, Session hsession) {
    if (action instanceof NeedsSession) ((NeedsSession) action).setSession(hsession);

  }

  /**
   * Current rules, filled by loadFromDB or setRules and read through getRules under sync.
   */
  private final List<Rule> cache;

  public RuleEngine() {
    cache = new ArrayList<Rule>();
  }

  /**
   * Loads from the file on the first call, then returns a live read-only view of cache, so later
   * setRules or loadFromDB calls change what the view shows.
   */
  public List<Rule> getRules() {
    synchronized (sync) {
      if (!initialized) loadFromDB();
      return Collections.unmodifiableList(cache);
    }
  }

  /**
   * Replaces the rules in memory and marks the cache loaded, so getRules won't read the file over
   * them. The entries are copied into cache, so later changes to r are not seen, and nothing is
   * written until saveToDB.
   */
  public void setRules(List<Rule> r) {
    synchronized (sync) {
      cache.clear();
      cache.addAll(r);
      initialized = true;
    }
  }

  /**
   * Shared XStream using the JDOM driver, set up once in the static block below.
   */
  private static final XStream xs = new XStream(new JDomDriver());
  static {
    // Permits deserializing types from com.dorroren packages and their subpackages.
    xs.allowTypesByWildcard(new String[] { "com.dorroren.**" });
    // Aliases give classes short element names; changing one changes the names expected when
    // reading rules.xml.
    xs.alias("Rule", Rule.class);
    xs.alias("Condition", Condition.class);
    xs.alias("Action", Action.class);
    xs.alias("AddressBookCondition", AddressBookCondition.class);
    xs.alias("ConfidentialAction", ConfidentialAction.class);
    xs.alias("AbortAction", AbortAction.class);
    xs.alias("LitigationHoldAction", LitigationHoldAction.class);
    xs.alias("TagAction", TagAction.class);
    xs.alias("MessageAttachmentCondition", MessageAttachmentCondition.class);
    xs.alias("MessageBodyCondition", MessageBodyCondition.class);
    xs.alias("MessageMetaCondition", MessageMetaCondition.class);
    xs.alias("StandardRule", StandardRule.class);
  }

  /**
   * Writes the whole cache as XML to rules.xml, replacing the file; an IOException is reported
   * through ErrorHandle rather than thrown.
   */
  public void saveToDB() {
    synchronized (sync) {
      OutputStream os = null;
      try {
        File file = getFile();
        os = new FileOutputStream(file);
        xs.toXML(cache, os);
        os.close();
      } catch (IOException e) {
        ErrorHandle.reportError("saveRules", e);
      } finally {
        // Closes the stream also when writing fails before the explicit close.
        StreamUtils.close(os);
      }
    }
  }

  private File getFile() {
    // Rules are kept in rules.xml inside the configured archive path.
    File f = new File(ASConfig.getCfg().getArchivePath(), "rules.xml");
    return f;
  }

  /**
   * Reloads the cache from rules.xml, discarding any rules set in memory.
   */
  public void loadFromDB() {
    synchronized (sync) {
      // Cleared first, so a missing or unreadable file leaves no rules at all.
      cache.clear();
      InputStream os = null;
      try {
        File file = getFile();
        if (file.exists()) {
          os = new FileInputStream(file);
          // The file's root is expected to be the list written by saveToDB.
          @SuppressWarnings("unchecked")
          List<Rule> o = (List<Rule>) xs.fromXML(os);
          cache.addAll(o);
          os.close();
        }
      } catch (IOException e) {
        // Only IOException is caught; XStream errors reach the caller after the finally block
        // runs.
        ErrorHandle.reportError("loadRules", e);
      } finally {
        StreamUtils.close(os);
        // Marked loaded even on failure, so getRules doesn't retry the file on every call.
        initialized = true;
      }
    }
  }

  /**
   * Debug entry point that prints XML for a sample condition, tag action and rule, then makes that
   * one-rule list the current rules and saves it, overwriting rules.xml.
   */
  public static void main(String[] args) {
    Condition r = new AddressBookCondition();
    AddressBookCondition s = (AddressBookCondition) r;
    TagAction t = new TagAction();
    t.setNaturalKey("nat");
    System.out.println(xs.toXML(r));
    System.out.println(xs.toXML(s));
    System.out.println(xs.toXML(t));

    List<Action> l = new ArrayList<Action>();
    l.add(t);

    Rule rr = new StandardRule();
    rr.setActions(l);
    System.out.println(xs.toXML(rr));

    List<Rule> rrr = new ArrayList<Rule>();
    rrr.add(rr);

    RuleEngine.getInstance().setRules(rrr);
    System.out.println(xs.toXML(new ArrayList(RuleEngine.getInstance().getRules())));
    RuleEngine.getInstance().saveToDB();
  }
}
