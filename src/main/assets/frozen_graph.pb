Placeholder for the swipe decoder's frozen graph: the stand-in stubs/native/tensorflow_talktype.c does not read it.
