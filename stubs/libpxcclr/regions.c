/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * the near-region finder and the contour tracer that every module that tracks something uses.
 */
#include "pxc.h"

static int nearest_first(const void *a, const void *b)
{
	float da = ((const Region *)a)->depth, db = ((const Region *)b)->depth;
	return (da > db) - (da < db);
}

int find_regions(const Image *depth, int maxDistance, int minPixels, Region **regions)
{
	int w = depth->width, h = depth->height, n = 0;
	const uint16_t *d = (const uint16_t *)depth->data;
	int *label = calloc(w * h, sizeof(int)), *queue = malloc(w * h * sizeof(int));
	*regions = 0;
	for (int start = 0; start < w * h; start++) {
		if (label[start] || !d[start] || d[start] >= maxDistance)
			continue;
		Region r = { 0 };
		double sx = 0, sy = 0, sd = 0;
		int head = 0, tail = 0;
		r.left = w;
		r.top = h;
		label[queue[tail++] = start] = n + 1;
		while (head < tail) {
			int p = queue[head++], x = p % w, y = p / w;
			int c = d[r.closest[1] * w + r.closest[0]];
			if (!r.pixels || d[p] < c || (d[p] == c && (y < r.closest[1] || (y == r.closest[1] && x < r.closest[0]))))
				r.closest[0] = x, r.closest[1] = y;
			if (x < r.left || (x == r.left && y < r.leftmost[1]))
				r.left = x, r.leftmost[0] = x, r.leftmost[1] = y;
			if (x > r.right || (x == r.right && y < r.rightmost[1]) || !r.pixels)
				r.right = x, r.rightmost[0] = x, r.rightmost[1] = y;
			if (y < r.top || (y == r.top && x < r.topmost[0]))
				r.top = y, r.topmost[0] = x, r.topmost[1] = y;
			if (y > r.bottom || (y == r.bottom && x < r.bottommost[0]) || !r.pixels)
				r.bottom = y, r.bottommost[0] = x, r.bottommost[1] = y;
			r.pixels++;
			sx += x, sy += y, sd += d[p];
			int next[4] = { x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1 };
			for (int i = 0; i < 4; i++)
				if (next[i] >= 0 && !label[next[i]] && d[next[i]] && d[next[i]] < maxDistance)
					label[queue[tail++] = next[i]] = n + 1;
		}
		if (r.pixels < minPixels) {
			for (int i = 0; i < tail; i++)
				label[queue[i]] = -1;
			continue;
		}
		r.cx = sx / r.pixels;
		r.cy = sy / r.pixels;
		r.depth = sd / r.pixels;
		r.centre[0] = (int)(r.cx + 0.5f);
		r.centre[1] = (int)(r.cy + 0.5f);
		r.mask = calloc(w * h, 1);
		for (int i = 0; i < tail; i++)
			r.mask[queue[i]] = 1;
		*regions = realloc(*regions, (n + 1) * sizeof(Region));
		(*regions)[n++] = r;
	}
	free(label);
	free(queue);
	qsort(*regions, n, sizeof(Region), nearest_first);
	return n;
}

void free_regions(Region *regions, int n)
{
	for (int i = 0; i < n; i++)
		free(regions[i].mask);
	free(regions);
}

/* The eight neighbours, clockwise from the left (x to the right, y down) */
static const int DX[8] = { -1, -1, 0, 1, 1, 1, 0, -1 }, DY[8] = { 0, -1, -1, -1, 0, 1, 1, 1 };

static int inside(const unsigned char *mask, int w, int h, int x, int y)
{
	return x >= 0 && y >= 0 && x < w && y < h && mask[y * w + x];
}

/*
 * Moore-neighbour tracing of the border of the nonzero pixels from (x, y), whose neighbour in direction
 * from is outside; stops on coming back to the start by the first step.
 */
static Contour trace(const unsigned char *mask, int w, int h, int x, int y, int from, int outer)
{
	Contour c = { outer, 0, 0 };
	int sx = x, sy = y, first = -1, cap = 0;
	for (;;) {
		int dir = -1;
		for (int i = 1; i <= 8; i++) {
			int k = (from + i) % 8;
			if (inside(mask, w, h, x + DX[k], y + DY[k])) {
				dir = k;
				break;
			}
		}
		if (x == sx && y == sy && dir == first && c.n)
			break;
		if (c.n == cap)
			c.points = realloc(c.points, (cap = cap * 2 + 16) * 2 * sizeof(int));
		c.points[2 * c.n] = x;
		c.points[2 * c.n++ + 1] = y;
		if (dir < 0)
			break;
		if (first < 0)
			first = dir;
		x += DX[dir];
		y += DY[dir];
		from = ((dir & ~1) + 6) % 8; /* the neighbour checked before the step, seen from the new pixel */
	}
	return c;
}

/* Outer borders of the 8-connected shapes, and holes: 4-connected zero areas that miss the image border */
int find_contours(const unsigned char *mask, int w, int h, Contour **contours)
{
	int n = 0, *seen = calloc(w * h, sizeof(int)), *queue = malloc(w * h * sizeof(int));
	*contours = 0;
	for (int start = 0; start < w * h; start++) {
		if (seen[start])
			continue;
		int on = mask[start] != 0, head = 0, tail = 0, border = 0, x0 = start % w, y0 = start / w;
		seen[queue[tail++] = start] = 1;
		while (head < tail) {
			int p = queue[head++], x = p % w, y = p / w;
			border |= x == 0 || y == 0 || x == w - 1 || y == h - 1;
			for (int k = 0; k < 8; k++) {
				int nx = x + DX[k], ny = y + DY[k];
				if ((on || k % 2 == 0) && nx >= 0 && ny >= 0 && nx < w && ny < h && !seen[ny * w + nx]
						&& (mask[ny * w + nx] != 0) == on)
					seen[queue[tail++] = ny * w + nx] = 1;
			}
		}
		if (!on && border)
			continue;
		*contours = realloc(*contours, (n + 1) * sizeof(Contour));
		/* a shape's first pixel has outside on its left; a hole's first pixel has its border above */
		(*contours)[n++] = on ? trace(mask, w, h, x0, y0, 0, 1) : trace(mask, w, h, x0, y0 - 1, 6, 0);
	}
	free(seen);
	free(queue);
	return n;
}

void free_contours(Contour *contours, int n)
{
	for (int i = 0; i < n; i++)
		free(contours[i].points);
	free(contours);
}
