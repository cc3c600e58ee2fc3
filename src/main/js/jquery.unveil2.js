/**
 * unveil2: the message page's lazy loading for its video thumbnail links, with unveil's arguments
 * (threshold, callback): the pictures inside the links load as they come into view.
 * build/aars.sh appends it to the published jquery.unveil.js, the script the page loads.
 */
;(function($) {

  $.fn.unveil2 = function(threshold, callback) {
    this.find("img").unveil(threshold, callback);
    return this;
  };

})(window.jQuery || window.Zepto);
