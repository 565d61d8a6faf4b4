/*
 * Two modes: continuous scrolling or division into discrete pages.
 */
package ru.lanvivan.lib.render.pagination;

public enum PaginationMode {
    PAGINATION_SCROLL,
    PAGINATION_PAGED
}
