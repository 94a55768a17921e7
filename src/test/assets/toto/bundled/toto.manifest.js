{"home": {"offline": "index.html"}, "navigator": {"visible": false}, "archives": [{"name": "web.zip", "version": 1}]}
