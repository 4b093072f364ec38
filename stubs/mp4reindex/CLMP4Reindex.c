/*
 * Stand-in for the MP4 reindex native library (libCLMP4Reindex); see CLMP4Reindex.h.
 * The reindexed file is: the boxes before the first mdat, the moov box with its chunk offsets
 * shifted by its size, then the rest of the file without the old moov.
 */
#define _FILE_OFFSET_BITS 64
#include "CLMP4Reindex.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct CLMP4Reindex {
	FILE *file;
	long long size;     /* file size */
	long long mdat;     /* offset of the first mdat box */
	long long moov;     /* offset of the moov box */
	long long moovSize;
	unsigned char *moovBox; /* moov with shifted offsets, or NULL when no reindex is done */
	long long pos;
};

static unsigned long long be(const unsigned char *p, int n)
{
	unsigned long long v = 0;
	for (int i = 0; i < n; i++)
		v = (v << 8) | p[i];
	return v;
}

static void setBe(unsigned char *p, int n, unsigned long long v)
{
	for (int i = n - 1; i >= 0; i--, v >>= 8)
		p[i] = (unsigned char) (v & 0xff);
}

/* Shifts the chunk offsets in the boxes of buf[0, len) that point into [mdat, moov); 0 when a
 * box is malformed or a 32-bit offset would overflow. */
static int shiftOffsets(struct CLMP4Reindex *r, unsigned char *buf, long long len)
{
	long long at = 0;
	while (at + 8 <= len) {
		long long boxSize = (long long) be(buf + at, 4);
		const unsigned char *type = buf + at + 4;
		if (boxSize < 8 || at + boxSize > len)
			return 0;
		if (!memcmp(type, "trak", 4) || !memcmp(type, "mdia", 4) || !memcmp(type, "minf", 4) || !memcmp(type, "stbl", 4)) {
			if (!shiftOffsets(r, buf + at + 8, boxSize - 8))
				return 0;
		} else if (!memcmp(type, "stco", 4) || !memcmp(type, "co64", 4)) {
			int width = (type[0] == 's') ? 4 : 8;
			unsigned long long count = (boxSize >= 16) ? be(buf + at + 12, 4) : 0;
			if (boxSize < 16 || (long long) count > (boxSize - 16) / width)
				return 0;
			for (unsigned long long i = 0; i < count; i++) {
				unsigned char *p = buf + at + 16 + i * width;
				unsigned long long offset = be(p, width);
				if ((long long) offset >= r->mdat && (long long) offset < r->moov) {
					offset += r->moovSize;
					if (width == 4 && offset > 0xffffffffULL)
						return 0;
					setBe(p, width, offset);
				}
			}
		}
		at += boxSize;
	}
	return 1;
}

CLMP4Reindex *CLMP4Reindex_Create(void)
{
	return calloc(1, sizeof(CLMP4Reindex));
}

int CLMP4Reindex_Init(CLMP4Reindex *r, const char *path)
{
	unsigned char head[16];
	long long at = 0;
	r->mdat = r->moov = -1;
	r->size = -1;
	r->file = fopen(path, "rb");
	if (!r->file || fseeko(r->file, 0, SEEK_END) != 0)
		return 0;
	r->size = ftello(r->file);
	while (at + 8 <= r->size) {
		long long boxSize;
		if (fseeko(r->file, at, SEEK_SET) != 0 || fread(head, 1, 8, r->file) != 8)
			return 0;
		boxSize = (long long) be(head, 4);
		if (boxSize == 1) {
			if (fread(head + 8, 1, 8, r->file) != 8)
				return 0;
			boxSize = (long long) be(head + 8, 8);
		} else if (boxSize == 0) {
			boxSize = r->size - at;
		}
		if (boxSize < 8 || at + boxSize > r->size)
			return 0;
		if (!memcmp(head + 4, "mdat", 4) && r->mdat < 0)
			r->mdat = at;
		if (!memcmp(head + 4, "moov", 4)) {
			r->moov = at;
			r->moovSize = boxSize;
		}
		at += boxSize;
	}
	if (r->mdat < 0 || r->moov < r->mdat || r->moovSize > 64 * 1024 * 1024)
		return 0;
	r->moovBox = malloc((size_t) r->moovSize);
	if (!r->moovBox || fseeko(r->file, r->moov, SEEK_SET) != 0
			|| fread(r->moovBox, 1, (size_t) r->moovSize, r->file) != (size_t) r->moovSize
			|| !shiftOffsets(r, r->moovBox + 8, r->moovSize - 8)) {
		free(r->moovBox);
		r->moovBox = NULL;
		return 0;
	}
	r->pos = 0;
	return 1;
}

long long CLMP4Reindex_GetFileSize(CLMP4Reindex *r)
{
	return r->size;
}

int CLMP4Reindex_Seek(CLMP4Reindex *r, long long pos)
{
	if (!r->file || pos < 0 || pos > r->size)
		return 0;
	r->pos = pos;
	return 1;
}

int CLMP4Reindex_Read(CLMP4Reindex *r, unsigned char *buf, int size)
{
	int done = 0;
	if (!r->file)
		return 0;
	while (done < size && r->pos < r->size) {
		long long pos = r->pos, from, end;
		size_t n;
		if (!r->moovBox) {                               /* served as it is */
			from = pos;
			end = r->size;
		} else if (pos < r->mdat) {                      /* boxes before mdat */
			from = pos;
			end = r->mdat;
		} else if (pos < r->mdat + r->moovSize) {        /* the moved moov */
			long long take = r->mdat + r->moovSize - pos;
			if (take > size - done)
				take = size - done;
			memcpy(buf + done, r->moovBox + (pos - r->mdat), (size_t) take);
			done += (int) take;
			r->pos += take;
			continue;
		} else if (pos < r->moov + r->moovSize) {        /* from mdat up to the old moov */
			from = pos - r->moovSize;
			end = r->moov + r->moovSize;
		} else {                                         /* after the old moov */
			from = pos;
			end = r->size;
		}
		if (end - pos > size - done)
			end = pos + size - done;
		if (fseeko(r->file, from, SEEK_SET) != 0)
			break;
		n = fread(buf + done, 1, (size_t) (end - pos), r->file);
		if (n == 0)
			break;
		done += (int) n;
		r->pos += (long long) n;
	}
	return done;
}

void CLMP4Reindex_Release(CLMP4Reindex *r)
{
	if (r->file)
		fclose(r->file);
	free(r->moovBox);
	free(r);
}
