package xyz.torravia.multi.control;

/** Who asked for a command: the operator, or the control plane itself. */
public enum CommandOrigin { USER, SYSTEM }
