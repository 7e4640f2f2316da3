package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

/**
 * The parse-state stack of ImapTokenize. Each node holds a state number and
 * the Vector that tokens read in that state are added to. push(int) keeps
 * the current Vector, so tokens read while quoted, escaped or in a literal
 * land in the enclosing list; push(int, Vector) starts a nested list for
 * "(" or "[". pop() returns the node below, and null below the bottom node.
 */
class ImapState
{
  private int state_;
  private Vector vector_;
  private ImapState next_;

  // State names, indexed by the state numbers of ImapTokenize.
  private static final String[] names_ =
    { "INIT", "FINISHED", "QUOTED", "LITERALCOUNT", "LITERAL", "ESCAPE" };

  ImapState(int state, Vector v)
  {
    state_ = state;
    vector_ = v;
    next_ = null;
  }

  ImapState push(int state)
  {
    return push(state, vector_);
  }

  ImapState push(int state, Vector v)
  {
    ImapState result = new ImapState(state, v);
    result.next_ = this;
    return result;
  }

  ImapState pop()
  {
    return next_;
  }

  boolean isState(int state)
  {
    return state_ == state;
  }

  Vector getVector()
  {
    return vector_;
  }

  void addElement(Object o)
  {
    // null stands for NIL.
    vector_.addElement(o);
  }

  /**
   * Called on the bottom node when a ")" or "]" closes no list. The tokens of
   * the malformed command are dropped and only its tag is kept, so the
   * command is answered with a tagged BAD.
   */
  void removeElement()
  {
    if (vector_.size() > 1)
    {
      vector_.setSize(1);
    }
  }

  String getName()
  {
    return (state_ >= 0 && state_ < names_.length) ? names_[state_] : String.valueOf(state_);
  }
}
