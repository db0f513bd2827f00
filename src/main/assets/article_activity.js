// The article page's own script. A tap on a link to a place in the page (href="#name") is not
// followed: the page tells ArticleFragment where that place is, as "offset:N" with N in CSS
// pixels from the top of the page, and the fragment scrolls its screen there.
$(document).on('click', 'a[href^="#"]', function (event) {
    event.preventDefault();
    var name = $(this).attr('href').substring(1);
    var target = $(document.getElementById(name) || document.getElementsByName(name)[0]);
    if (target.length) {
        alert('offset:' + target.offset().top);
    }
});
