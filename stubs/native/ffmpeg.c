/*
 * Stand-in for libffmpeg.so, the video decoder that MobileAPI loads before libRSIOSNet.so. The
 * stand-in device (rsiosnet.c) sends solid-colour frames with nothing to decode, so this library
 * is empty: it only has to load.
 */
