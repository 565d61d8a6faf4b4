/*
 * Marker segment that only reports its chapter id to the pagination context; it is never added to
 * a line.
 */
package ru.lanvivan.lib.render.segments;

import ru.lanvivan.lib.render.pagination.PaginationContext;

public class ChapterSegment extends Segment {
    private final String chapterId;

    public ChapterSegment(String chapterId) {
        super(null);
        this.chapterId = chapterId;
    }

    @Override
    public void paginate(PaginationContext pc) {
        pc.onChapter(chapterId);
    }
}
