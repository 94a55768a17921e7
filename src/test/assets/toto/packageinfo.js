{"package": [{"domain": "http://bundled.test/", "id": "bundled"}, {"domain": "http://nomanifest.test", "id": "nomanifest"}]}
