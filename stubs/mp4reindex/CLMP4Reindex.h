/*
 * Stand-in for the MP4 reindex native library (libCLMP4Reindex), which cannot be had: serves an
 * MP4 file whose moov box follows its media data as if moov came first, the stco/co64 chunk
 * offsets shifted to match, so a client can start playing before the whole file arrives.
 */
#ifndef CLMP4REINDEX_H
#define CLMP4REINDEX_H

typedef struct CLMP4Reindex CLMP4Reindex;

CLMP4Reindex *CLMP4Reindex_Create(void);
/* 1 when the file needs a reindex and is ready to be read reindexed; 0 when it needs none
 * (moov already before mdat) or is no MP4 that can be reindexed. */
int CLMP4Reindex_Init(CLMP4Reindex *r, const char *path);
/* The size of the file, the same reindexed or not; -1 before a successful open. */
long long CLMP4Reindex_GetFileSize(CLMP4Reindex *r);
int CLMP4Reindex_Seek(CLMP4Reindex *r, long long pos);
/* Reads from the reindexed file at the current position; the count read, 0 at the end. */
int CLMP4Reindex_Read(CLMP4Reindex *r, unsigned char *buf, int size);
void CLMP4Reindex_Release(CLMP4Reindex *r);

#endif
