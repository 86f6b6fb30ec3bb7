/*
 * Stand-in for the STLport C++ runtime library (libstlport_shared.so), which the activities load
 * before the effects library. The effects library is plain C and needs nothing from it, so this
 * library is empty.
 */
