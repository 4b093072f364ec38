package com.torletro.mediacloud.model;

/**
 * Stand-in for a file's metadata from the cloud media service, which cannot be had: the stand-in
 * CloudClient never answers with one.
 */
public class Metadata {
}
