/* Stand-in for the dTree script library (not served by any registry), written for the type tree tags
   of 027_cm: new dTree(name, imagePath), its root Node, add(id, pid, name, url, ...) and the tree
   written with document.write as nested lists, each node a link when it has one. */
function Node(id, pid, name, url) {
	this.id = id;
	this.pid = pid;
	this.name = name;
	this.url = url;
}

function dTree(objName, imagePath) {
	this.obj = objName;
	this.aNodes = [];
	this.root = new Node(-1);
}

dTree.prototype.add = function(id, pid, name, url) {
	this.aNodes.push(new Node(id, pid, name, url));
};

dTree.prototype.addNode = function(pid) {
	var s = '';
	for (var i = 0; i < this.aNodes.length; i++) {
		var n = this.aNodes[i];
		if (n.pid == pid) {
			s += '<li>' + (n.url ? '<a href="' + n.url + '">' + n.name + '</a>' : n.name) + this.addNode(n.id) + '</li>';
		}
	}
	return s ? '<ul>' + s + '</ul>' : '';
};

dTree.prototype.toString = function() {
	return this.addNode(this.root.id);
};
